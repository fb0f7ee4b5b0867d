/*
 * Asks the user to confirm closing the chat, in a frameless, non-cancelable dialog whose layout
 * and views are looked up by name in the host package. Cancel only dismisses. Confirm dismisses
 * and then calls the listener registered through setListener, which ChatBotWebView uses to wipe
 * storage and close itself.
 */
package cordova.plugin.meltanor.chatbot

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment

class ChatbotCloseDialog : DialogFragment() {

    private var cancelButton: TextView? = null
    private var confirmButton: AppCompatButton? = null
    /**
     * Must be set before the user taps confirm; if it is null, confirm just dismisses.
     */
    private var listener: IDialogListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
        setStyle(STYLE_NO_FRAME, resources.getIdentifier("Theme.MeltanorTransparentTheme", "style", activity?.packageName))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(resources.getIdentifier("dialog_generic", "layout", activity?.packageName), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cancelButton = view.findViewById(resources.getIdentifier("popup_cancel", "id", activity?.packageName))
        confirmButton = view.findViewById(resources.getIdentifier("popup_confirm", "id", activity?.packageName))

        cancelButton?.setOnClickListener {
            dismiss()
        }
        confirmButton?.setOnClickListener {
            // Dismissal comes before the callback, so the listener runs after this dialog has
            // started closing.
            dismiss()
            listener?.onConfirmClick()
        }
    }

    fun setListener(listener: IDialogListener) {
        this.listener = listener
    }

    interface IDialogListener {
        fun onConfirmClick()
    }

    companion object {
        const val TAG = "ChatbotCloseDialog"
        fun newInstance() = ChatbotCloseDialog()
    }

}
