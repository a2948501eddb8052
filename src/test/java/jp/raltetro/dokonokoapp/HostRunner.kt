package jp.raltetro.dokonokoapp

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric as the app's host, with one thing a device does that a desktop JVM does not:
 * Retrofit tells Android by the VM name "Dalvik" and then answers calls on the main thread. The
 * runner lets Retrofit make that choice once in each sandbox, before the app runs.
 */
class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        super.beforeTest(sandbox, method, bootstrappedMethod)
        sandbox.bootstrappedClass<Any>(AndroidRetrofit::class.java).getMethod("choose").invoke(null)
    }

    object AndroidRetrofit {
        @JvmStatic
        fun choose() {
            val vm = System.getProperty("java.vm.name")
            System.setProperty("java.vm.name", "Dalvik")
            try {
                retrofit2.Retrofit.Builder()
            } finally {
                System.setProperty("java.vm.name", vm)
            }
        }
    }
}
