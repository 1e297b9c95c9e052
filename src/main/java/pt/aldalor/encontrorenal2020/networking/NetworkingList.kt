/*
 * Shows a pull-to-refresh list of the other users loaded from the back office, where one row at a
 * time can expand to show its profile, call and email buttons. On view creation and on each online
 * refresh, update first asks the back office for a token response; an Int response goes to
 * Utils.showUpdateDialog, which may hold the load back behind a dialog, and any other response
 * leads straight to performUpdates. performUpdates refills allUsers in place, leaving out the
 * signed-in user, and then notifies the adapter, which reads that same list object. The refresh
 * spinner and the first-creation wait dialog are stopped when the user response arrives or when
 * the device is offline.
 */
package pt.aldalor.encontrorenal2020.networking

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020._libraries.SwipeRefreshCustom

class NetworkingList : ListFragment() {

    /**
     * The adapter holds this same list as its data, so performUpdates must clear and refill it
     * rather than assign a new list, or the adapter would keep showing the old rows.
     */
    private var allUsers: MutableList<User>? = null
    private lateinit var swipe: SwipeRefreshCustom
    private var listAdapter: OrderAdapter? = null
    /**
     * Stays null when the fragment is created from saved state, which is why the dismiss calls
     * check for null first.
     */
    private var progress: ProgressDialog? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.listview_default, container, false)

        // The user list and adapter are created on every creation, also when the fragment is
        // restored from saved state; the wait dialog is shown only on first creation.
        allUsers = ArrayList()
        if (savedInstanceState == null) {
            progress = ProgressDialog(activity)
            progress!!.isIndeterminate = true
            progress!!.setCancelable(true)
            progress!!.setCanceledOnTouchOutside(false)
            progress!!.show()
            progress!!.setContentView(R.layout.wait)
            // Touches outside are ignored, so this runs on a back-key cancel: the dialog closes
            // and the activity's back handling leaves the screen.
            progress!!.setOnCancelListener { _ ->
                progress!!.dismiss()
                activity!!.onBackPressed()
            }
        }

        setListAdapter(OrderAdapter(activity!!, allUsers))

        Utils.navigationBar(v, getString(R.string.rede), activity!!)
        val searchContainer = v.findViewById<LinearLayout>(R.id.date_parent)
        searchContainer.visibility = View.GONE

        swipe = v.findViewById(R.id.swipe_container)
        // Offline, no back-office callback will ever stop the spinner, so it is stopped right here
        // after the toast.
        swipe.setOnRefreshListener {
            if (Utils.isOnline(activity!!))
                update()
            else {
                Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                swipe.isRefreshing = false
            }
        }

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView.choiceMode = AbsListView.CHOICE_MODE_SINGLE

        if (swipe.isEnabled)
            swipe.setMyScrollableView(listView)

        // The first load runs here because swipe and listView both exist only after onCreateView
        // has returned.
        update()
    }
    
    private fun update() {
        App.getInstance().backOffice.getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // The callback can arrive after the fragment is detached, when activity!! and
                // view!! would throw.
                if (isAdded) {
                    if (response is Int) {
                        // When this returns true, the spinner stops and loading waits for the
                        // dialog's listener to call performUpdates; when it returns false, loading
                        // starts at once.
                        val isUpdateAvailable = Utils.showUpdateDialog(response, activity!!, { _, _ -> performUpdates() }, view!!.findViewById<TextView>(R.id.update_available))
                        if (!isUpdateAvailable)
                            performUpdates()
                        else
                            swipe.isRefreshing = false
                    } else
                        performUpdates()
                }
            }
        })

    }

    fun performUpdates() {
        // Also checks isAdded because the update dialog's listener can call this after the
        // fragment has left its activity.
        if (Utils.isOnline(activity!!) && isAdded) {
            App.getInstance().backOffice.getAllUsers(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        swipe.isRefreshing = false
                        // A response that is not a list keeps the previous rows, but the spinner
                        // and the wait dialog still stop.
                        if (response != null && response is List<*>) {
                            allUsers!!.clear()
                            for (o in response) {
                                if (o is APIInterface.User) {
                                    val newItem = User()
                                    newItem.id = o.user_id
                                    newItem.name = o.name
                                    newItem.email = o.email
                                    newItem.option1 = o.opt1
                                    newItem.option2 = o.opt2
                                    newItem.phone = o.phone
                                    newItem.picture = o.picture
                                    // Example: with a stored UserId of 42, the entry whose id is
                                    // 42 is skipped; with no stored id the default -1 is compared,
                                    // so every entry is kept unless its id is -1.
                                    if (newItem.id != App.getInstance().preferences.getInt("UserId", -1))
                                        allUsers!!.add(newItem)
                                }
                            }

                            if (listView != null && listView.adapter != null) {
                                (listView.adapter as OrderAdapter).notifyDataSetChanged()
                            }
                        }
                        if (progress != null)
                            progress!!.dismiss()
                    }
                }
            })
        } else if (isAdded) {
            // Offline nothing loads, so the spinner and the wait dialog stop here.
            swipe.isRefreshing = false
            progress?.dismiss()
        }
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)

        (listView.adapter as OrderAdapter).setSelectedIndex(position)
    }

    inner class OrderAdapter(private val context: Context, val data: List<User>?) : BaseAdapter() {
        /**
         * -1 means no row is expanded; positions start at 0, so -1 never matches a row.
         */
        private var selectedIndex: Int = -1
        override fun getCount(): Int {
            return data?.size ?: 0
        }

        override fun getItem(position: Int): Any? {
            return data?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Rows are recycled, so each visibility and click listener below is set on every call to
         * clear what the view kept from a previous user.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            if (v == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = inflater.inflate(R.layout.listview_item_networking, parent, false)
            }

            val user = data!![position]

            val imageView = v!!.findViewById<ImageView>(R.id.image)
            // Glide tied to the fragment loads the picture with a circular crop.
            Glide.with(this@NetworkingList).load(user.picture).apply(RequestOptions.circleCropTransform()).into(imageView)

            val title = v.findViewById<TextView>(R.id.title)
            title.text = user.name
            // These Bundle keys must match the ones UserDetail reads; option1 and option2 are
            // passed under "empresa" and "cargo".
            v.findViewById<View>(R.id.perfis_bt).setOnClickListener {
                val s = Bundle()
                s.putString("nome", user.name)
                s.putString("empresa", user.option1)
                s.putString("cargo", user.option2)
                s.putString("foto", user.picture)
                s.putString("email", user.email)
                s.putString("telefone", user.phone)
                // The cast needs the adapter's context to be a MainActivity; the adapter gets the
                // host activity in onCreateView, and any other host would throw a
                // ClassCastException here.
                val userDetail = UserDetail()
                userDetail.arguments = s
                (context as MainActivity).performTransaction(userDetail)
            }

            val call = v.findViewById<View>(R.id.call_bt)
            // A null or empty phone hides the button. Otherwise the button is shown and given this
            // user's number.
            if (user.phone.isNullOrEmpty()) {
                call.visibility = View.GONE
            } else {
                call.visibility = View.VISIBLE
                call.setOnClickListener {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call itself.
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:" + user.phone)
                    startActivity(intent)
                }
            }

            val email = v.findViewById<View>(R.id.email_bt)
            if (user.email.isNullOrEmpty()) {
                email.visibility = View.GONE
            } else {
                email.visibility = View.VISIBLE
                email.setOnClickListener { _ ->
                    val i = Intent(Intent.ACTION_SEND)
                    i.putExtra(Intent.EXTRA_EMAIL, arrayOf(user.email))
                    i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    // The rfc822 type narrows the chooser to mail-capable apps; when none is
                    // installed, the caught ActivityNotFoundException shows a toast.
                    i.type = "message/rfc822"
                    try {
                        startActivity(Intent.createChooser(i, getString(R.string.info_mail_chooser)))
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(activity, getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // Only the selected row shows its details
            val child = v.findViewById<View>(R.id.child)
            if (selectedIndex == position)
                child.visibility = View.VISIBLE
            else
                child.visibility = View.GONE

            return v
        }

        fun setSelectedIndex(position: Int) {
            // A tap on the selected row closes its details again.
            selectedIndex = if (selectedIndex == position) -1 else position
            // Example: with row 3 expanded, tapping row 3 sets -1 and collapses it, while tapping
            // row 5 sets 5; the redraw then collapses the old row and expands the new one.
            notifyDataSetChanged()
        }
    }
}
