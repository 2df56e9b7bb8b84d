// Stand-in for the kotlin-android-extensions synthetic properties of layout fragment_schedules_list (the plugin runs under Gradle
// only): on a Fragment, each looks its view up by id in the fragment's view, as the plugin's properties did.
package kotlinx.android.synthetic.main.fragment_schedules_list

import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.LANROBEX.PlayStore.ModernForms.R

val Fragment.schedule_list_recycler_view: RecyclerView get() = view!!.findViewById<RecyclerView>(R.id.schedule_list_recycler_view)!!
val Fragment.swipe_refresh_schedule_list: SwipeRefreshLayout get() = view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_schedule_list)!!
val Fragment.ll_add_schedule: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.ll_add_schedule)!!
val Fragment.mf_logo_view: ImageView get() = view!!.findViewById<ImageView>(R.id.mf_logo_view)!!
