/*
 * Shows a list of suggestion strings as RecyclerView rows and passes the tapped string to a
 * callback supplied by the caller. The list is fixed at construction, and the item count follows
 * its size.
 */
package com.welsabex.dessertrecipes.aiassistant

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welsabex.dessertrecipes.R

class SuggestionAdapter(
    private val suggestions: List<String>,
    private val itemClickListener: (String) -> Unit
) : RecyclerView.Adapter<SuggestionAdapter.SuggestionViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_suggestion_ai, parent, false)
        return SuggestionViewHolder(view)
    }

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
        val suggestion = suggestions[position]
        holder.suggestionTextView.text = suggestion

        // The listener is replaced on each bind, so a recycled row reports its current suggestion
        // and not one from an earlier binding.
        holder.itemView.setOnClickListener {
            itemClickListener.invoke(suggestion)
        }
    }

    override fun getItemCount(): Int {
        return suggestions.size
    }

    class SuggestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val suggestionTextView: TextView = itemView.findViewById(R.id.tvSuggestion)
    }
}
