/*
 * Shows a list of Log entries in a RecyclerView, with one inflated row per entry showing its event
 * and date text. Assigning logs replaces the whole list and redraws it. onBindViewHolder casts
 * each holder to the inner ViewHolder that onCreateViewHolder creates.
 */
package com.galvivik.pro.arch.logs.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvivik.pro.R
import com.galvivik.pro.model.Log

class LogsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var logs = listOf<Log>()
        set(value) {
            field = value
            // This is a full refresh with no diffing, so any assignment, even of an equal list,
            // rebinds every visible row.
            notifyDataSetChanged()
        }

    inner class ViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {
        fun bind(log: Log) {
            view.findViewById<TextView>(R.id.log).text = log.event
            view.findViewById<TextView>(R.id.date).text = log.date
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return LayoutInflater.from(parent.context)
            .inflate(R.layout.recycler_item_logs, parent, false)
            .run { ViewHolder(this) }
    }

    override fun getItemCount() = logs.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bind(logs[position])
    }
}
