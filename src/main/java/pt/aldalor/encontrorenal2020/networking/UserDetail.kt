/*
 * Shows a user's profile from the fragment arguments, loads the photo as a circle with Glide and
 * draws a QR code holding a version 3.0 vCard built from the shown fields. The card puts the whole
 * name in one N part, which QRreader's name logic shows as the family part.
 */
package pt.aldalor.encontrorenal2020.networking

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import com.google.zxing.WriterException
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils

class UserDetail : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View = inflater.inflate(R.layout.user_detail, container, false)

        val bundle = this.arguments
        // The fragment needs arguments, because the !! throws when none were set.
        val usernameA = bundle!!.getString("nome")
        val empresaA = bundle.getString("empresa")
        val cargoA = bundle.getString("cargo")
        val fotoA = bundle.getString("foto")
        val emailA = bundle.getString("email")
        val numeroA = bundle.getString("telefone")

        val usernameTV = view.findViewById<TextView>(R.id.username)
        if (usernameA != null) {
            usernameTV.text = usernameA
        }
        val empresaTV = view.findViewById<TextView>(R.id.empresa)
        if (empresaA != null) {
            empresaTV.text = empresaA
        }
        val cargoTV = view.findViewById<TextView>(R.id.cargo)
        if (cargoA != null) {
            cargoTV.text = cargoA
        }
        val emailTV = view.findViewById<TextView>(R.id.email)
        if (emailA != null) {
            emailTV.text = emailA
        }
        val numeroTV = view.findViewById<TextView>(R.id.phoneNumber)
        // A phone value stored as the literal text "null" is treated like a missing one.
        if (numeroA != null && numeroA != "null") {
            numeroTV.text = numeroA
        }

        // activity!! requires the fragment to be attached when the view is created.
        Utils.navigationBar(view, getString(R.string.menu_perfil), activity!!)

        // Glide.with(this) ties the photo load to this fragment's lifecycle.
        val requestBuilder: RequestBuilder<Drawable> = Glide.with(this).load(fotoA)
            .apply(RequestOptions.circleCropTransform())
        val photoIV = view.findViewById<ImageView>(R.id.userphoto)
        requestBuilder.into(photoIV)

        //criar vcard
        val data =
            ("BEGIN:VCARD\n" +
                    "VERSION:3.0\n" +
                    "N:${usernameTV.text}\n" +
                    "TEL:${numeroTV.text}\n" +
                    "EMAIL:${emailTV.text}\n" +
                    "TITLE:${cargoTV.text}\n" +
                    "ORG:${empresaTV.text}\n" +
                    "END:VCARD")

        val imageView = view.findViewById<ImageView>(R.id.qr_code)

        try {
            // A WriterException from encoding only prints its trace and leaves the QR image unset.
            val bitmap = Utils.createQRCode(data, activity!!)
            imageView.setImageBitmap(bitmap)

        } catch (e: WriterException) {
            e.printStackTrace()
        }

        return view
    }
}
