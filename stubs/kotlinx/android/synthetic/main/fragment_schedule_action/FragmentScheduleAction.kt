// Stand-in for the kotlin-android-extensions synthetic properties of layout fragment_schedule_action (the plugin runs under Gradle
// only): on a Fragment, each looks its view up by id in the fragment's view, as the plugin's properties did.
package kotlinx.android.synthetic.main.fragment_schedule_action

import android.widget.Button
import androidx.fragment.app.Fragment
import com.LANROBEX.PlayStore.ModernForms.R
import com.zentetec.light.common.view.SettingItemView

val Fragment.siv_fan_speed: SettingItemView get() = view!!.findViewById<SettingItemView>(R.id.siv_fan_speed)!!
val Fragment.siv_fan_light_level: SettingItemView get() = view!!.findViewById<SettingItemView>(R.id.siv_fan_light_level)!!
val Fragment.btn_schedule_action_save: Button get() = view!!.findViewById<Button>(R.id.btn_schedule_action_save)!!
