// Stand-in for the kotlin-android-extensions synthetic properties of layout fragment_schedule_time (the plugin runs under Gradle
// only): on a Fragment, each looks its view up by id in the fragment's view, as the plugin's properties did.
package kotlinx.android.synthetic.main.fragment_schedule_time

import android.widget.Button
import android.widget.CheckBox
import android.widget.TimePicker
import androidx.fragment.app.Fragment
import com.LANROBEX.PlayStore.ModernForms.R

val Fragment.tp_schedule_time_hour: TimePicker get() = view!!.findViewById<TimePicker>(R.id.tp_schedule_time_hour)!!
val Fragment.cbx_schedule_time_when: CheckBox get() = view!!.findViewById<CheckBox>(R.id.cbx_schedule_time_when)!!
val Fragment.btn_schedule_time_finish: Button get() = view!!.findViewById<Button>(R.id.btn_schedule_time_finish)!!
