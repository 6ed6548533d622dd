/*
 * Backs the drawer's RecyclerView. It binds each MenuSection to a row and adds one extra row past
 * the end of the list that logs out. Selection is a single index held in the adapter. A click on a
 * section row records its position and rebinds every row before it calls onItemClick. The logout
 * row calls onLogoutClick and leaves the selection unchanged.
 */
package com.dallefen.vaillant

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dallefen.vaillant.dataModel.MenuSection

/**
 * Rows of BaseActivity's drawer: one per menu section, then a last row that logs out.
 */
class DrawerAdapter(
    private val items: List<MenuSection>,
    private val onItemClick: (MenuSection) -> Unit,
    private val onLogoutClick: () -> Unit
) : RecyclerView.Adapter<DrawerAdapter.ViewHolder>() {

    /**
     * NO_POSITION (-1) matches no row, so no row is highlighted until one is clicked.
     */
    private var selectedPosition = RecyclerView.NO_POSITION

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.icon)
        val title: TextView = view.findViewById(R.id.title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.drawer_menu_item, parent, false))

    // La última fila es "Cerrar sesión"
    override fun getItemCount(): Int = items.size + 1

    /**
     * Both colours are set on every bind because holders are recycled; without the reset, a reused
     * holder would keep the highlight of the row it last showed.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        val selected = position == selectedPosition
        holder.itemView.setBackgroundColor(
            if (selected) ContextCompat.getColor(context, R.color.material_drawer_selected) else Color.TRANSPARENT
        )
        holder.title.setTextColor(
            ContextCompat.getColor(context, if (selected) R.color.material_drawer_selected_text else R.color.almost_black)
        )
        // With two sections, positions 0 and 1 bind items[0] and items[1], and position 2 (==
        // items.size) is the logout row; the return keeps items[2] from being read out of bounds.
        if (position == items.size) {
            holder.icon.setImageResource(R.drawable.icon_salir)
            holder.title.text = "Cerrar sesión"
            holder.itemView.setOnClickListener { onLogoutClick() }
            return
        }
        val item = items[position]
        // A section without an icon falls back to resource id 0.
        holder.icon.setImageResource(item.icon ?: 0)
        holder.title.text = item.name
        holder.itemView.setOnClickListener {
            // The position is read when the click happens rather than captured at bind time, so
            // the recorded index matches the row as it is now.
            setSelectedPosition(holder.bindingAdapterPosition)
            onItemClick(item)
        }
    }

    fun getItems(): List<MenuSection> = items

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        // Rebinding every row clears the old highlight and draws the new one in the same pass.
        notifyDataSetChanged()
    }

    fun resetSelection() {
        setSelectedPosition(RecyclerView.NO_POSITION)
    }
}
