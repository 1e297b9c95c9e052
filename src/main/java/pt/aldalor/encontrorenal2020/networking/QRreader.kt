/*
 * Scans a QR code with the camera and, when its text parses as a vCard, shows the name, company,
 * title, email and phone in a dialog that can pass them to the system contact-insert screen. The
 * camera runs only between onResume and onPause, and a decoded code reaches handleResult and then
 * showQrContent. The fields set while the card is read are later read by the dialog's add-contact
 * button, so they must be filled before that button is pressed. Text that is not a vCard gets an
 * "invalid" dialog, and both dialogs end the activity.
 */
package pt.aldalor.encontrorenal2020.networking

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import com.google.zxing.Result
import ezvcard.Ezvcard
import ezvcard.property.StructuredName
import java.util.Locale
import me.dm7.barcodescanner.zxing.ZXingScannerView
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020._libraries.ContextWrapper

class QRreader : Activity(), ZXingScannerView.ResultHandler {
    private lateinit var mScannerView: ZXingScannerView
    private var empresaS: String = ""
    private var numeroS: String = ""
    private var emailS: String = ""
    private val moradaS: String = ""
    private var cargoS: String = ""

    /**
     * Wraps the base context with the locale saved under "Language" (default "pt") so that every
     * getString below, including the dialog labels, resolves in that language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            ContextWrapper.wrap(
                newBase,
                Locale(App.instance.preferences.getString("Language", "pt"))
            )
        )
    }

    public override fun onCreate(state: Bundle?) {
        super.onCreate(state)

        // Programmatically initialize the scanner view
        mScannerView = ZXingScannerView(this)
        // Set the scanner view as the content view
        setContentView(mScannerView)
    }

    public override fun onResume() {
        super.onResume()

        // The result handler is registered before startCamera, so a code decoded as soon as the
        // preview starts already has a receiver.
        Log.e("qrdcode", "onresume called")
        // Register ourselves as a handler for scan results.
        mScannerView.setResultHandler(this)
        // Start camera on resume
        mScannerView.startCamera()

        //Flash Off
        mScannerView.flash = false

        // Auto Focus On
        mScannerView.setAutoFocus(true)

    }

    public override fun onPause() {
        super.onPause()
        // Releases the camera whenever the activity leaves the foreground, and onResume opens it
        // again.
        mScannerView.stopCamera()           // Stop camera on pause
        Log.e("onpause", "qrcode pause")

    }

    /**
     * ZXingScannerView calls this with each decoded code, and its text goes on unchanged to
     * showQrContent.
     */
    override fun handleResult(rawResult: Result) {
        Log.e("handler", rawResult.text) // Prints scan results
        Log.e(
            "handler",
            rawResult.barcodeFormat.toString()
        ) // Prints the scan format (qrcode, pdf417 etc.)

        showQrContent(rawResult.text)
    }

    private fun showQrContent(message: String) {
        Log.e("message", message)
        // first() gives the first card in the text, or null when none parses, so a plain URL code
        // leads to the invalid-code branch.
        val card: ezvcard.VCard? = Ezvcard.parse(message).first()

        if (card != null) {
            val factory = layoutInflater
            val contentView = factory.inflate(R.layout.show_qr_contents, null)

            val fullnameTextView = contentView.findViewById<TextView>(R.id.username)
            val empresaTextView = contentView.findViewById<TextView>(R.id.empresa)
            val cargoTextView = contentView.findViewById<TextView>(R.id.cargo)
            val emailTextView = contentView.findViewById<TextView>(R.id.email)
            val phoneNumberTextView = contentView.findViewById<TextView>(R.id.phoneNumber)

            // N is family;given;..., so the name shown is the given then the family part; a card
            // written as "N:Ana Silva" puts the whole name in family. A card without N parts shows
            // its formatted name (FN).
            val structuredName: StructuredName? = card.structuredName
            // Empty parts are dropped before joining, so given "Ana" with family "" gives "Ana",
            // and with both parts empty the FN value or "" is used.
            val fullName: String = listOfNotNull(structuredName?.given, structuredName?.family).filter { it.isNotEmpty() }
                .joinToString(" ").ifEmpty { card.formattedName?.value ?: "" }
            fullnameTextView.text = fullName
            // Only the first organization unit is shown, so "ORG:Acme;Sales" shows "Acme".
            if (card.organization != null && card.organization.values.isNotEmpty()) {
                empresaS = card.organization.values[0]
                empresaTextView.text = empresaS
                empresaTextView.visibility = View.VISIBLE
            }
            if (card.telephoneNumbers.size > 0) {
                // A version 4 card may hold the number as a tel: URI instead of text.
                numeroS = card.telephoneNumbers[0].text ?: card.telephoneNumbers[0].uri?.number ?: ""
                // The phone row is shown only when a non-empty number was found, and the same rule
                // holds for the email and title rows below.
                if (numeroS != "") {
                    phoneNumberTextView.text = numeroS
                    phoneNumberTextView.visibility = View.VISIBLE
                }
            }
            if (card.emails.size > 0) {
                emailS = card.emails[0].value
                if (emailS != "") {
                    emailTextView.text = emailS
                    emailTextView.visibility = View.VISIBLE
                }
            }
            if (card.titles.size > 0) {
                cargoS = card.titles[0].value
                if (cargoS != "") {
                    cargoTextView.text = cargoS
                    cargoTextView.visibility = View.VISIBLE
                }
            }

            // The builder gets a context themed with AppTheme, while the invalid-code dialog below
            // uses the activity itself.
            val wrapper = ContextThemeWrapper(this, R.style.AppTheme)

            val builder = AlertDialog.Builder(wrapper)
            builder.setView(contentView)
            builder.setPositiveButton(
                getString(R.string.addContact)
            ) { _, _ ->
                val contactIntent = Intent(ContactsContract.Intents.Insert.ACTION).apply {
                    // This type makes the contacts app open its insert screen with the extras
                    // below filled in, and a field the card lacked is sent as "".
                    type = ContactsContract.RawContacts.CONTENT_TYPE
                    putExtra(ContactsContract.Intents.Insert.NAME, fullName)
                    putExtra(ContactsContract.Intents.Insert.COMPANY, empresaS)
                    putExtra(ContactsContract.Intents.Insert.JOB_TITLE, cargoS)
                    putExtra(
                        ContactsContract.Intents.Insert.PHONE,
                        numeroS
                    )
                    putExtra(
                        ContactsContract.Intents.Insert.EMAIL,
                        emailS
                    )
                    // moradaS is a val set to "", so the postal extra is always empty.
                    putExtra(ContactsContract.Intents.Insert.POSTAL, moradaS)
                    putExtra(ContactsContract.Intents.Insert.NOTES, "")
                }
                // Request code 111 is handled by the override of startActivityForResult at the end
                // of the class.
                startActivityForResult(contactIntent, 111)
            }
            // Cancelling ends the activity instead of resuming the scan.
            builder.setNegativeButton(
                getString(R.string.cancelar)
            ) { dialog, which ->
                finish()
            }

            // create and show the alert dialog
            val dialog = builder.create()
            dialog.show()

        } else {
            // The invalid-code message also ends the activity when acknowledged.
            val builder =
                AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.invalid_qr_code))

            builder.setNeutralButton(
                getString(R.string.ok)
            ) { dialog, _ ->
                finish()
            }

            val dialog = builder.create()
            dialog.show()
        }
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        super.startActivityForResult(intent, requestCode)
        // Launching the contact insert with 111 also runs onBackPressed right away, so this
        // scanner closes and the user comes back from the contacts app to the screen before it;
        // other request codes only start the activity.
        if (requestCode == 111) {
            onBackPressed()
        }
    }
}
