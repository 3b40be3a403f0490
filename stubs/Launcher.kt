// Lanzador que hace la parte del dispositivo para el comando de arranque: registra el
// stand-in del almacenamiento sobre la carpeta $MUSIC, arranca MainActivity, contesta el
// selector de carpetas con ese árbol y hace girar el looper principal para que los
// eventos lleguen al WebView. Imprime la dirección de la página y cada script que recibe
// el WebView, y sirve hasta que se le detiene; un navegador de esta máquina hace de WebView.
package com.galvavan.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test fun start() {
        val tree = StorageProvider.serve(File(System.getenv("MUSIC") ?: error("falta MUSIC=carpeta")).absoluteFile)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shadow = shadowOf(activity)
        shadow.nextStartedActivityForResult?.let { shadow.receiveResult(it.intent, Activity.RESULT_OK, Intent().setData(tree)) }
        val web = shadowOf(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)
        println("Galvavan en " + web.lastLoadedUrl)
        val looper = shadowOf(Looper.getMainLooper())
        var last: String? = null
        while (true) {
            if (looper.isIdle) Thread.sleep(50) else looper.runOneTask()
            web.lastEvaluatedJavascript?.let { if (it !== last) { println(it); last = it } }
        }
    }
}
