/*
 * Shows the information menu screen. onCreateView inflates the pre_infos layout, wires its two tap
 * targets, and titles the navigation bar. The title comes from the "INFO_THEME" argument when
 * arguments exist, or from the menu_informacoes string otherwise. One target opens a DetailedList
 * that carries that default string under "INFO_THEME"; the other opens a Form. Both go through
 * MainActivity.performTransaction, so the hosting activity must be a MainActivity or the cast
 * throws.
 */
package pt.aldalor.encontrorenal2020.lists

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import pt.aldalor.encontrorenal2020.Form
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils

class PreInfos : Fragment() {

    private var v: View? = null
    private var activity: Activity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.pre_infos, container, false)
        activity = getActivity()
        // initButtons must run after v is inflated, because getButton and the heading lookups
        // dereference v with !!.
        initButtons()

        if (arguments != null) {
            // A title passed in by the caller under INFO_THEME takes precedence over the default
            // menu title.
            Utils.navigationBar(v!!, arguments!!.getString("INFO_THEME"), activity!!)
        } else {
            Utils.navigationBar(v!!, getString(R.string.menu_informacoes), activity!!)
        }

        return v
    }

    private fun getButton(id: Int): FrameLayout {
        // The cast means a view with this id must be a FrameLayout, or a ClassCastException is
        // thrown.
        return v!!.findViewById<View>(id) as FrameLayout
    }

    private fun initButtons() {

        // Heading Tags
        val infoTextView = v!!.findViewById<View>(R.id.info) as TextView
        Utils.setBoldText(infoTextView)
        val sugestsTextView = v!!.findViewById<View>(R.id.sugest) as TextView
        Utils.setBoldText(sugestsTextView)

        getButton(R.id.button_info).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val detailedList = DetailedList()
                val bundle = Bundle()
                // Passes the title under the same key that onCreateView reads, so the opened list
                // shows the informations title.
                bundle.putString("INFO_THEME", getString(R.string.menu_informacoes))
                detailedList.arguments = bundle
                (activity as MainActivity).performTransaction(detailedList)
            }
        })

        getButton(R.id.button_sugest).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val formFragment = Form()
                (activity as MainActivity).performTransaction(formFragment)
            }
        })
    }

}
