/*
 * Binds a list of chat messages into RecyclerView rows. User messages (roleFlag 0) align right and
 * every other flag aligns left, each with a 100-pixel margin on the opposite side. Tapping an AI
 * message (roleFlag 1) opens a report dialog whose confirm button only shows a toast. The adapter
 * reads the caller's list directly, so the caller must notify it after changing that list.
 */
package com.welsabex.dessertrecipes.aiassistant

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.welsabex.dessertrecipes.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class RecyclerAdapterAIChat(
    val activity: Activity,
    val context: Context,
    val list: ArrayList<DataItemAIChat>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val prefs: SharedPreferences = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)

    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textContentTextview: TextView = view.findViewById(R.id.textContentTextview)
        val itemcard: CardView = view.findViewById(R.id.itemcard)
        val itemRelativelayout: RelativeLayout =
            view.findViewById(R.id.itemRelativelayout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ai_chat, parent, false)
        return ItemHolder(view)
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only ever creates ItemHolder, so this cast succeeds, and holder is
        // smart-cast for the rest of the method.
        holder as ItemHolder
        holder.textContentTextview.text=list[position].chatText

        // New params are built on each bind because a recycled row would otherwise keep its
        // earlier alignment rule, and rules added to reused RelativeLayout params accumulate.
        val lp = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        if (list[position].roleFlag==0){
            lp.setMargins(100,0,0,0)
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }else{
            // The 100 margin is in raw pixels, not dp, so the visible gap shrinks on denser
            // screens.
            lp.setMargins(0,0,100,0)
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        holder.itemRelativelayout.layoutParams=lp


        holder.itemcard.setOnClickListener{
            // Only roleFlag 1 reacts, so taps on user messages do nothing even though the listener
            // is set.
            if (list[position].roleFlag==1){
                val builder = MaterialAlertDialogBuilder(context)
                builder.setMessage(R.string.report_this_content)
                    .setCancelable(true)
                    .setPositiveButton(R.string.report) { dialog, id ->
                        Toast.makeText(context, context.getString(R.string.reported), Toast.LENGTH_SHORT).show()
                    }


                val dialog = builder.create()
                dialog.show()

            }
        }

    }


    override fun getItemCount(): Int {
        return list.size
    }
}
