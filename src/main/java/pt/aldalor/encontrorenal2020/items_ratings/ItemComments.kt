/*
 * Shows the comments of one info item or calendar item in a pull-to-refresh list, and lets a
 * signed-in user post comments and delete their own. onCreateView reads the fragment arguments
 * once to choose the item kind and its id, and every later backend call uses the info or calendar
 * variant according to isInfoType and itemID. Loading, posting, refreshing and deleting all end in
 * performUpdates, which fetches the list and passes it to updateView, which fills the inner
 * OrderAdapter. Each backend callback checks isAdded before touching views, so a response that
 * arrives after the fragment is detached changes nothing. The stored user id, -1 when there is no
 * session, decides what the header shows and which rows get a delete icon.
 */
package pt.aldalor.encontrorenal2020.items_ratings

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020._libraries.SwipeRefreshCustom

class ItemComments : ListFragment() {

    /**
     * Host activity, cast to MainActivity in onCreateView; it serves as the context for dialogs,
     * toasts and the adapter.
     */
    private var activity: MainActivity? = null
    /**
     * Assigned in onCreateView, then read by onActivityCreated and updateView, so both depend on
     * onCreateView having built the view.
     */
    private lateinit var swipe: SwipeRefreshCustom
    private var theme:String? = null
    /**
     * Picks the info endpoints when true and the calendar endpoints when false, for fetching,
     * posting and deleting alike.
     */
    private var isInfoType:Boolean = true
    /**
     * Id of the item whose comments are shown. Every backend call unwraps it with !!, so it must
     * be set in onCreateView before any request is sent.
     */
    private var itemID:Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Without a container no view is inflated and none of the setup below runs.
        if(container==null){return null}
        val v = inflater.inflate(R.layout.listview_default_comment, container, false)

        activity = getActivity() as MainActivity

        swipe = v.findViewById(R.id.swipe_container)

        // The theme is only passed to the navigation bar; it is unwrapped with !!, so the argument
        // is required.
        this.theme = arguments!!.getString("INFO_THEME")

        this.isInfoType = arguments!!.getBoolean("IsInfoType")

        // The id comes from a different argument key for each item kind; Bundle.getInt gives 0
        // when the key is absent.
        this.itemID = if(this.isInfoType){ arguments!!.getInt("InfoId") } else { arguments!!.getInt("CalendarId") }
        Utils.navigationBar(v,theme!!,activity!!)

        // -1 is the no-session marker, compared against throughout the file, including in the
        // adapter's ownership checks.
        val userId = App.getInstance().preferences.getInt("UserId",-1)
        // Starts with an empty list so the ListFragment has an adapter at once; updateView later
        // swaps in the fetched data.
        listAdapter = OrderAdapter(activity!!, ArrayList<Any?>(), userId)

        swipe.setOnRefreshListener(object:SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                // When offline the spinner is stopped right away with a toast; otherwise the token
                // request runs first and its result decides whether to reload.
                if(Utils.isOnline(activity!!)){

                    App.getInstance().backOffice.getToken(object:Listener<Any>{
                        override fun onResponse(obj:Any?) {
                            // Ver se a aplicacao se encontra atualizada
                            if(isAdded) {
                                // Verificar a versao do App
                                if (obj == null || obj !is Int) {
                                    performUpdates(userId,true)
                                } else {
                                    // When showUpdateDialog returns false the comments reload at
                                    // once. When it returns true only the spinner is stopped, and
                                    // the reload waits for the callback passed to the dialog.
                                    if (!Utils.showUpdateDialog(obj, activity!!,
                                                    { _: DialogInterface?, _: Int -> performUpdates(userId,true) },
                                                    view!!.findViewById(R.id.update_available))) {
                                        // Atualizar comentarios
                                        performUpdates(userId,true)
                                    } else {
                                        swipe.setRefreshing(false)
                                    }
                                }
                            }
                        }
                    })
                } else {
                    Toast.makeText(activity!!,getString(R.string.no_internet),Toast.LENGTH_SHORT).show()
                    swipe.setRefreshing(false)
                }
            }
        })

        // Initial load when the view is created; goToTop true scrolls to the first row once the
        // data arrives.
        performUpdates(userId,true)

        val writeTv:TextView = v.findViewById(R.id.user_comment_bt)
        val sendIc:ImageView = v.findViewById(R.id.comment_image)
        val onClickBtn = object:View.OnClickListener{
            override fun onClick(p0: View?) {
                // Without a session the tap only shows the login prompt, although both controls
                // are still clickable.
                if (userId == -1) {
                    // User has no session
                    Utils.showLoginNeededDialog(this@ItemComments)
                } else {
                    val newComment: View = layoutInflater.inflate(R.layout.layout_comment_view, null)
                    val commentEditText: EditText = newComment.findViewById(R.id.comment_edittext)
                    val letters:TextView = newComment.findViewById(R.id.caracteres_count)

                    val alertDialog: AlertDialog = AlertDialog.Builder(activity!!)
                            .setView(newComment)
                            .setPositiveButton(getString(R.string.send), { _: DialogInterface, _: Int -> })
                            .setNegativeButton(getString(R.string.cancelar),null)
                            .create()
                    alertDialog.show()

                    val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    // Sending stays disabled until the text watcher sees enough trimmed text.
                    positiveButton.isEnabled=false

                    positiveButton.setOnClickListener(object:View.OnClickListener{
                        override fun onClick(v: View) {
                            // Surrounding whitespace is removed before posting, which matches the
                            // trimmed length check that enables the button.
                            val toPost = commentEditText.text.toString().trim()

                            //Show dialog
                            val loadingBar: ProgressDialog = ProgressDialog(activity)
                            loadingBar.setIndeterminate(true)
                            // The non-cancelable wait dialog blocks the screen until the post
                            // callback dismisses it.
                            loadingBar.setCancelable(false)
                            loadingBar.show()
                            loadingBar.setContentView(R.layout.wait)

                            if (isInfoType) {
                                App.getInstance().backOffice.postInfoComment(object:Listener<Any>{
                                    override fun onResponse(obj:Any?) {
                                        if (isAdded) {
                                            loadingBar.dismiss()
                                            // The post callbacks treat a null result as success.
                                            // The compose dialog closes only then; on any other
                                            // result it stays open with the text intact and a
                                            // toast is shown.
                                            if (obj == null) {
                                                alertDialog.dismiss()

                                                // Atualizar comentarios da atividade
                                                performUpdates(userId, true)

                                            } else {
                                                Toast.makeText(activity,getText(R.string.error_message),Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    }
                                },userId,itemID!!,toPost)

                            } else {
                                App.getInstance().backOffice.postCalendarComment(object:Listener<Any>{
                                    override fun onResponse(obj:Any?) {
                                        if (isAdded) {
                                            loadingBar.dismiss()
                                            if (obj == null) {
                                                alertDialog.dismiss()

                                                // Atualizar comentarios da atividade
                                                performUpdates(userId,true)

                                            } else {
                                                Toast.makeText(activity,getText(R.string.error_message),Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    }
                                },userId,itemID!!,toPost)

                            }
                        }
                    })

                    commentEditText.addTextChangedListener(object:TextWatcher{
                        override fun afterTextChanged(p0: Editable?) {
                        }

                        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                        }

                        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                            val length:Int = p0?.length ?: 0
                            // The posted text is trimmed, so sending needs 5 characters once
                            // trimmed: "  ab   " (7 characters) does not enable it.
                            positiveButton.isEnabled=(p0?.trim()?.length ?: 0)>=5

                            // The counter shows the untrimmed length against 250. For example, "
                            // ab   " shows 7/250 while sending stays disabled.
                            letters.setText(length.toString()+"/"+250)
                        }

                    })
                }
            }
        }

        // Both branches wire the same click handler. They differ in the header name, the picture
        // loader and the tint: gray for no session, accent color for a signed-in user.
        if(userId==-1){
            val userName:TextView = v.findViewById(R.id.user_name)
            userName.setText(getString(R.string.no_session))
            val userPhoto:ImageView = v.findViewById(R.id.user_image)
            fetchDefaultUserPicture(userPhoto)
            val color:Int = resources.getColor(R.color.gray)
            // The filter is cleared before the new tint is applied.
            sendIc.clearColorFilter()
            sendIc.setColorFilter(color)
            writeTv.setTextColor(color)
            sendIc.setOnClickListener(onClickBtn)
            writeTv.setOnClickListener(onClickBtn)
        } else{
            val userName:TextView = v.findViewById(R.id.user_name)
            userName.setText(App.getInstance().preferences.getString("Username",""))
            val userPhoto:ImageView = v.findViewById(R.id.user_image)
            fetchUserPicture(userPhoto)
            val color:Int = resources.getColor(R.color.colorAccent)
            sendIc.clearColorFilter()
            sendIc.setColorFilter(color)
            writeTv.setTextColor(color)
            sendIc.setOnClickListener(onClickBtn)
            writeTv.setOnClickListener(onClickBtn)
        }

        return v
    }

    /**
     * Shows a cancelable wait dialog, then fetches the comments for itemID from the endpoint for
     * the current item kind and hands the result to updateView. goToTop is false after a delete
     * and true otherwise.
     */
    internal fun performUpdates(userId:Int, goToTop:Boolean){
        val progressLoad = ProgressDialog(activity)
        progressLoad.setIndeterminate(true)
        progressLoad.setCancelable(true)
        progressLoad.setOnCancelListener(object:DialogInterface.OnCancelListener{
            override fun onCancel(p0:DialogInterface) {
                // Cancelling the wait leaves the screen through the activity's back handling
                // rather than only hiding the dialog.
                activity!!.onBackPressed()
            }
        })
        progressLoad.show()
        progressLoad.setContentView(R.layout.wait)

        if (isInfoType) {
        // Get information comments
            App.getInstance().backOffice.getInfoComments(object:Listener<Any>{
                override fun onResponse(obj:Any?) {
                    updateView(obj,progressLoad,userId,goToTop)
                }
            },itemID!!)
        } else {
            // Get calendar comments
            App.getInstance().backOffice.getCalendarComments(object:Listener<Any>{
                override fun onResponse(obj:Any?) {
                    updateView(obj,progressLoad,userId,goToTop)
                }
            },itemID!!)
        }
    }

    /**
     * Stops both the pull spinner and the wait dialog, whichever started the load, then applies a
     * List result or shows an error toast for anything else.
     */
    private fun updateView(obj:Any?, progressLoad:ProgressDialog, userId:Int, goToTop:Boolean){
        if(isAdded) {
            swipe.setRefreshing(false)
            progressLoad.dismiss()
            if (obj != null && obj is List<*>) {
                val commentList = obj
                // An existing OrderAdapter gets the new list in place; otherwise a fresh adapter
                // is built from the list.
                if (listAdapter != null && listAdapter is OrderAdapter) {
                    (listAdapter as OrderAdapter).setData(commentList)
                    (listAdapter as OrderAdapter).notifyDataSetChanged()
                    if(goToTop){
                        // Posting defers the jump to the top until the list has processed the data
                        // change.
                        listView.post(object:Runnable{
                            override fun run() {
                                listView.setSelectionAfterHeaderView()
                            }
                        })
                    }
                } else {
                    listAdapter = OrderAdapter(activity!!, commentList, userId)
                }
            } else {
                Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Done here rather than in onCreateView because the ListFragment's listView is only
        // available once its view has been created.
        swipe.setMyScrollableView(listView)
    }

    private fun fetchUserPicture(userPhoto:ImageView){
        val url = App.getInstance().preferences.getString("ProfilePicture","")
        // The filter is removed and the view invalidated before loading, so no earlier tint shows
        // over the profile picture.
        userPhoto.colorFilter = null
        userPhoto.clearColorFilter()
        userPhoto.invalidate()
        // Loads the stored profile picture URL cached on disk, with a placeholder and a circular
        // crop.
        Glide.with(this).load(url).apply(RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.login_template)
                .circleCrop()
        ).into(userPhoto)
    }

    private fun fetchDefaultUserPicture(userPhoto:ImageView){
        val url = App.getInstance().preferences.getString("ProfilePicture","")
        // Builds the same kind of Glide request from the stored profile picture URL, without
        // clearing the view's color filter first.
        val requestBuilder:RequestBuilder<Drawable> = Glide
                .with(this).load(url).apply(RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.login_template)
                        .circleCrop()
                )
        requestBuilder.into(userPhoto)

    }

    /**
     * Binds each comment row, using userId to decide whether the pending-approval label and the
     * delete icon are shown.
     */
    inner class OrderAdapter(private val context: Context, itemsAdaptor:List<*>, val userId:Int): BaseAdapter() {

        /**
         * Replaced wholesale by setData; getCount reports 0 while it is null.
         */
        private var items: List<*>? = itemsAdaptor

        override fun getCount():Int  = if (items != null) {
            items!!.size
        } else {
            0
        }

        /**
         * Rows are addressed by position, and the position also serves as the item id.
         */
        override fun getItem(pos:Int):Any? = items!![pos]

        override fun getItemId(pos:Int):Long = pos.toLong()

        fun setData(itemsAdaptor:List<*>){
            this.items = itemsAdaptor
            // setData already notifies, so the extra notifyDataSetChanged in updateView triggers a
            // second redraw.
            this.notifyDataSetChanged()
        }

        override fun getView(position:Int, convertView: View?, parent:ViewGroup): View {

            // Recycled rows are reused. Every field and visibility below is set on each call, so
            // nothing from a previous comment remains.
            val v:View = convertView ?: LayoutInflater.from(context).inflate(
                    R.layout.itemcomments_list_item,parent,false)

            // Every list element is expected to be an APIInterface.Comment.
            val comment:APIInterface.Comment = getItem(position) as APIInterface.Comment

            val requestBuilder: RequestBuilder<Drawable> = Glide
                    .with(this@ItemComments).load(comment.picture).apply(RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.login_template)
                            .circleCrop()
                    )
            val pictureView:ImageView = v.findViewById(R.id.user_image)
            requestBuilder.into(pictureView)

            val userName:TextView = v.findViewById(R.id.user_name)
            userName.setText(comment.name)

            val commentDate:TextView = v.findViewById(R.id.date)
            commentDate.setText(comment.createdOn)

            val commentBody:TextView = v.findViewById(R.id.comment)
            commentBody.setText(comment.text)

            // The pending-approval label shows only on unapproved comments written by the current
            // user; every other combination hides it.
            if(comment.approved){
                val waiting:TextView = v.findViewById(R.id.waiting_for_approval)
                waiting.visibility = View.GONE
            } else {
                if(comment.user_id==userId){
                    val waiting:TextView = v.findViewById(R.id.waiting_for_approval)
                    waiting.visibility = View.VISIBLE
                } else {
                    val waiting:TextView = v.findViewById(R.id.waiting_for_approval)
                    waiting.visibility = View.GONE
                }
            }

            // A recycled row keeps its old click listener until this call replaces it for the
            // comment now in that position.
            val deleteIc:ImageView = v.findViewById(R.id.remove_bt)

            // Ver se sou eu que possu este comentario
            if(comment.user_id==userId){
                // Show delete icon
                deleteIc.visibility = View.VISIBLE
                deleteIc.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(p0:View) {
                        AlertDialog.Builder(activity!!)
                                .setTitle(R.string.delete_comment)
                                .setMessage(R.string.confirm_delete_comment)
                                .setPositiveButton(R.string.yes, object :DialogInterface.OnClickListener
                                {
                                    override
                                    fun onClick(p0: DialogInterface, p1: Int) {
                                        // The row's comment is captured in the listener, so the
                                        // confirmation deletes that comment even if the list
                                        // changes before the user answers.
                                        deleteComment(comment.commentId,userId)
                                    }

                                })
                                .setNegativeButton(R.string.no, null)
                                .show()
                    }

                })
            } else{
                deleteIc.visibility = View.GONE
            }

            return v
        }
    }

    /**
     * Mirrors performUpdates: a cancelable wait that leaves the screen when cancelled, then the
     * delete call for the current item kind.
     */
    internal fun deleteComment(commentId:Int, userId:Int){
        val progressLoad = ProgressDialog(activity)
        progressLoad.setIndeterminate(true)
        progressLoad.setCancelable(true)
        progressLoad.setOnCancelListener(object:DialogInterface.OnCancelListener{
            override fun onCancel(p0:DialogInterface) {
                activity!!.onBackPressed()
            }
        })
        progressLoad.show()
        progressLoad.setContentView(R.layout.wait)

        if (isInfoType) {
            // Delete information comment
            App.getInstance().backOffice.deleteInfoComment(object:Listener<Any>{
                override fun onResponse(obj:Any?) {
                    if(isAdded) {
                        progressLoad.dismiss()
                        // A null result means the delete succeeded, and the list reloads without
                        // scrolling to the top. Any other result keeps the list and shows an error
                        // toast.
                        if (obj == null) {
                            performUpdates(userId, false)
                        } else {
                            Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }, commentId, userId)
        } else {
            // Delete calendar comment
            App.getInstance().backOffice.deleteCalendarComment(object:Listener<Any>{
                override fun onResponse(obj:Any?) {
                    if(isAdded) {
                        progressLoad.dismiss()
                        if (obj == null) {
                            performUpdates(userId, false)
                        } else {
                            Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }, commentId, userId)
        }
    }
}
