// Stand-in for the kotlin-android-extensions synthetic properties of layout fragment_bonjour_list (the plugin runs under Gradle
// only): on a Fragment, each looks its view up by id in the fragment's view, as the plugin's properties did.
package kotlinx.android.synthetic.main.fragment_bonjour_list

import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.LANROBEX.PlayStore.ModernForms.R
import com.zentetec.light.common.view.SettingItemView

val Fragment.recycler_bonjour_list: RecyclerView get() = view!!.findViewById<RecyclerView>(R.id.recycler_bonjour_list)!!
val Fragment.tv_bonjour_list_change_found_info: SettingItemView get() = view!!.findViewById<SettingItemView>(R.id.tv_bonjour_list_change_found_info)!!
val Fragment.tv_bonjour_list_no_one_found: TextView get() = view!!.findViewById<TextView>(R.id.tv_bonjour_list_no_one_found)!!
