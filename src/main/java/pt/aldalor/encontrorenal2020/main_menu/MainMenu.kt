/*
 * Main menu screen: it inflates the menu layout, logs an "Enter" analytics event when its view is
 * created and an "Exit" event when the view is destroyed, and gives each of eight buttons a click
 * listener. Each listener builds a new destination fragment, puts its arguments in a Bundle and
 * hands it to MainActivity.performTransaction. Two buttons open the calendar list with different
 * TAG values. Four pass a theme string taken from the BuildConfig theme array. The last two open a
 * web view only if a link is stored in preferences and the device is online, and otherwise show a
 * toast.
 */
package pt.aldalor.encontrorenal2020.main_menu

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.microsoft.appcenter.analytics.Analytics

import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.BuildConfig
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020.WebviewSimple
import pt.aldalor.encontrorenal2020.calendar.CalendarDayList
import pt.aldalor.encontrorenal2020.lists.DetailedList
import pt.aldalor.encontrorenal2020.lists.PreInfos
import pt.aldalor.encontrorenal2020.lists.small_rows_list.ViewPagerWithList

const val MAX_ELEMENTS = 5L

/**
 * These theme values are read by position from the BuildConfig array when the file's top-level
 * properties are initialised, so the array needs at least eight entries for index 7. NEWS_THEME
 * and ORADORES_THEME both read index 0, so they hold the same string.
 */
val NEWS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val ORADORES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val APRESENTACOES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[1]
val PATROCINADORES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[7]
val QUIZ_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[6]

const val SUBTITLE: String = "Subtitle"
const val NEWS_LINK: String = "Video Link"
const val TIME_INTERVAL = 5000

/**
 * Every listener casts the host to MainActivity, so this fragment works only inside that activity.
 * Any other host throws ClassCastException on the first button click.
 */
class MainMenu : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.main_menu, container, false)

        // onCreateView runs again whenever the view is rebuilt, such as on return from the back
        // stack, so one fragment instance can log several "Enter" events.
        Analytics.trackEvent(
            Utils.AnalyticsAppCenter.MainScreen.name,
            Utils.getAnalyticsMap("Enter")
        )

        initButtons(view)

        return view
    }

    override fun onDestroyView() {
        // This is paired with the "Enter" event above and is logged before super tears the view
        // down.
        Analytics.trackEvent(
            Utils.AnalyticsAppCenter.MainScreen.name,
            Utils.getAnalyticsMap("Exit")
        )
        super.onDestroyView()
    }

    private fun initButtons(v: View) {

        // Each click builds a new fragment and sets its arguments before the transaction, so the
        // destination can read them when it is created.
        v.findViewById<View>(R.id.line1_bt1).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                val bundleInner = Bundle()
                // The only difference from the line2_bt1 handler is the TAG value, "SPN" here and
                // "APEDT" there.
                bundleInner.putString("TAG", "SPN")
                val calendarList = CalendarDayList()
                calendarList.arguments = bundleInner
                (activity as MainActivity).performTransaction(calendarList)
            }
        })
        v.findViewById<View>(R.id.line1_bt2).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                (activity as MainActivity).performTransaction(PreInfos())
            }
        })
        // This button and line2_bt2 both open ViewPagerWithList and differ only in the INFO_THEME
        // string they pass.
        v.findViewById<View>(R.id.line1_bt3).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                (activity as MainActivity).performTransaction(ViewPagerWithList().apply {
                    arguments = Bundle().apply {
                        putString(
                            "INFO_THEME",
                            ORADORES_THEME
                        )
                    }
                })
            }
        })

        // Opens DetailedList rather than the pager, with the theme at array index 7.
        v.findViewById<View>(R.id.line1_bt4).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                (activity as MainActivity).performTransaction(DetailedList().apply {
                    arguments = Bundle().apply {
                        putString(
                            "INFO_THEME",
                            PATROCINADORES_THEME
                        )
                    }
                })
            }
        })

        //2nd Line
        v.findViewById<View>(R.id.line2_bt1).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                val bundleInner = Bundle()
                bundleInner.putString("TAG", "APEDT")
                val calendarList = CalendarDayList()
                calendarList.arguments = bundleInner
                (activity as MainActivity).performTransaction(calendarList)
            }
        })

        v.findViewById<View>(R.id.line2_bt2).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                (activity as MainActivity).performTransaction(ViewPagerWithList().apply {
                    arguments = Bundle().apply {
                        putString(
                            "INFO_THEME",
                            APRESENTACOES_THEME
                        )
                    }
                })
            }
        })

        v.findViewById<View>(R.id.line2_bt3).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                // The default is an empty string, so a missing key and a stored empty value are
                // handled the same way: the user sees the not_available toast. The link is checked
                // before connectivity, so an offline user with no link sees not_available, not
                // need_internet.
                if (App.instance.preferences.getString("PARAMS_WEBVIEWLINK", "") != "") {
                    // activity!! throws if the fragment has already been detached when the click
                    // is handled.
                    if (Utils.isOnline(activity!!)) {
                        (activity as MainActivity).performTransaction(WebviewSimple().apply {
                            arguments = Bundle().apply {
                                putString(
                                    "INFO_THEME",
                                    this@MainMenu.getString(R.string.networking)
                                )
                                // The URL is read from preferences again under the same key that
                                // the check above used.
                                putString(
                                    "URL",
                                    App.instance.preferences.getString("PARAMS_WEBVIEWLINK", "")
                                )
                            }
                        })
                    } else
                        Toast.makeText(activity, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                } else
                    Toast.makeText(activity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
            }
        })

        v.findViewById<View>(R.id.line2_bt4).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                // Same gating as the networking button, with the televoting link key and title.
                if (App.instance.preferences.getString("PARAMS_TELEVOTINGLINK", "") != "") {
                    if (Utils.isOnline(activity!!)) {
                        (activity as MainActivity).performTransaction(WebviewSimple().apply {
                            arguments = Bundle().apply {
                                putString(
                                    "INFO_THEME",
                                    this@MainMenu.getString(R.string.televoting)
                                )
                                putString(
                                    "URL",
                                    App.instance.preferences.getString("PARAMS_TELEVOTINGLINK", "")
                                )
                            }
                        })
                    } else
                        Toast.makeText(activity, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                } else
                    Toast.makeText(activity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
            }
        })
    }
}
