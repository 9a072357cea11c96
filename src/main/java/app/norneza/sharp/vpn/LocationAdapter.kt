/*
 * Binds two parallel arrays, row names and flag drawable ids, to RecyclerView rows inflated from
 * location_row, and reports a tapped row's index through onClick.
 */
package app.norneza.sharp.vpn

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rctappstudio.securevpn.proxymaster.R

/**
 * The row count comes from names alone, so flags needs at least as many entries or binding a later
 * row throws ArrayIndexOutOfBoundsException.
 */
class LocationAdapter(
    private val names: Array<String>,
    private val flags: IntArray,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<LocationAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val flag: ImageView = view.findViewById(R.id.row_flag)
        val name: TextView = view.findViewById(R.id.row_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.location_row, parent, false))

    override fun getItemCount() = names.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.name.text = names[position]
        holder.flag.setImageResource(flags[position])
        holder.itemView.setOnClickListener { onClick(position) }
    }
}
