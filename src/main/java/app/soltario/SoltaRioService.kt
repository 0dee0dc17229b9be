/*
 * An input method service that loads the dictionary on creation, starts the background update
 * check, and shows ImePad as its keyboard.
 */
package app.soltario

import android.inputmethodservice.InputMethodService
import android.view.View

/** 砚盘输入法服务：创建时加载词库并在后台检查更新，键盘视图为 ImePad。 */
class SoltaRioService : InputMethodService() {
    val engine = ImeEngine()

    override fun onCreate() {
        super.onCreate()
        engine.load()
        UpdateChecker.checkAndNotify(this)
    }

    override fun onCreateInputView(): View = ImePad(this)
}
