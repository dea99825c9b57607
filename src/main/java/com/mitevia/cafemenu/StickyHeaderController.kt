/*
 * Shows a RecyclerView of titled sections and keeps a separate header view pinned above it,
 * showing the title of the section at the top of the screen. A SectionList flattens its sections
 * into adapter positions: each section takes one header row, followed by its items. The private
 * adapter asks the SectionList for counts, view types, ids and bindings. Setting sections creates
 * the adapter once and afterwards only notifies it. Each scroll then re-binds the pinned header
 * and shifts it up when the next section's header row reaches it.
 */
package com.mitevia.cafemenu

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.NoSuchElementException

class StickyHeaderController(private val activity: Activity, private val recyclerView: RecyclerView, private val headerView: View) {
    /**
     * headerView is wrapped like a header row, so it must contain a TextView with id
     * list_item_header_text.
     */
    private val headerHolder = HeaderViewHolder(headerView)

    private var sectionList: SectionList<*>? = null
        set(value) {
            // The first assignment creates and attaches the adapter with the stored stable-id
            // flag. Later assignments only notify the existing adapter. Either way the pinned
            // header is then refreshed for the new data.
            field = value
            val currentAdapter = adapter
            if (currentAdapter == null) {
                val newAdapter = StickyAdapter()
                newAdapter.setHasStableIds(stableIds)

                recyclerView.adapter = newAdapter
                adapter = newAdapter
            } else {
                currentAdapter.notifyDataSetChanged()
            }

            updateStickyHeader()
        }

    private var adapter: StickyAdapter? = null
    private var stableIds = false

    fun setHasStableIds(hasStableIds: Boolean) {
        stableIds = hasStableIds
        // Before any sections are set, the flag is only stored; it is applied when the adapter is
        // created.
        if (adapter != null) {
            // RecyclerView refuses the change while it observes the adapter, so it is detached
            // meanwhile.
            recyclerView.adapter = null
            adapter!!.setHasStableIds(hasStableIds)
            recyclerView.adapter = adapter
        }
    }

    fun setSections(sections: SectionList<*>) {
        sectionList = sections
    }

    init {
        // updateStickyHeader casts the layout manager to LinearLayoutManager, so swapping in
        // another kind would make that cast fail.
        recyclerView.layoutManager = LinearLayoutManager(activity)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateStickyHeader()
            }
        })
    }

    private fun updateStickyHeader() {
        val manager = recyclerView.layoutManager as LinearLayoutManager

        // Update sticky header visibility
        val localSectionList = sectionList
        val firstItem = manager.findFirstVisibleItemPosition()
        if (firstItem == RecyclerView.NO_POSITION || localSectionList == null || localSectionList.isEmpty) {
            headerView.visibility = View.GONE
        } else {
            // Make sure the list hasn't scrolled past the 0th position of a section, in which case that section might
            // not have a header view
            val firstHeaderPos = (firstItem downTo 1)
                    .firstOrNull { localSectionList.getItemViewType(it) == VIEW_TYPE_HEADER } ?: 0

            // The search above walks back from the first visible row to the nearest header row,
            // falling back to 0. For example, with sections of 3 and 5 rows and first visible row
            // 5, row 3 is found and the second section's title is shown.
            if (localSectionList.getItemViewType(firstHeaderPos) != VIEW_TYPE_HEADER) {
                headerView.visibility = View.GONE
            } else {
                headerView.visibility = View.VISIBLE
                // The pinned header is bound exactly like a header row, so it shows that section's
                // title.
                localSectionList.bindViewHolder(headerHolder, firstHeaderPos)

                // Check to see if the current section header is pushed out and update title position accordingly
                val pushedHeaderPos = (firstItem until manager.findLastVisibleItemPosition())
                    .firstOrNull {
                        localSectionList.getItemViewType(it) == VIEW_TYPE_HEADER
                    } ?: RecyclerView.NO_POSITION
                // The search covers the first visible row up to, but not including, the last
                // visible one. If no header row is found there, or its holder is not laid out, the
                // function returns and the pinned header keeps its previous position.
                val titleViewHolder = recyclerView.findViewHolderForAdapterPosition(pushedHeaderPos) ?: return

                val childTop = titleViewHolder.itemView.top
                val headerHeight = headerView.height
                // While the next header's top lies between 1 and the pinned header's height, it
                // pushes the pinned header up. With a height of 48 and a top of 20, y becomes -28;
                // otherwise the header sits at 0.
                headerView.y = if (childTop in 1 until headerHeight) (childTop - headerHeight).toFloat() else 0f
            }
        }
    }

    /**
     * A section's rows are its title at offset 0 followed by getCount items, so item i sits at
     * offset i + 1.
     */
    abstract class Section<T> {
        abstract fun getTitle(): String

        abstract fun getCount(): Int

        abstract fun getItem(position: Int): T

        abstract fun getViewType(): Int

        abstract fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): BindableViewHolder<T>

        /**
         * Stable id of the item at [pos]; [RecyclerView.NO_ID] unless overridden.
         */
        open fun getItemId(pos: Int): Long =
                RecyclerView.NO_ID

        /**
         * bindViewHolder casts item holders to this class, so createViewHolder must return an
         * instance of it.
         */
        protected abstract fun getViewHolderClass(): Class<out BindableViewHolder<T>>

        private val headerViewHolderClass: Class<HeaderViewHolder> = HeaderViewHolder::class.java

        val size: Int
            get() = getCount() + 1

        val isEmpty: Boolean
            get() = getCount() == 0

        fun bindViewHolder(holder: BindableViewHolder<*>, position: Int) {
            if (position == 0) {
                // Class.cast throws if the holder is of another class, so header rows must be
                // given a HeaderViewHolder.
                headerViewHolderClass.cast(holder)?.bind(getTitle())
            } else {
                // The offset is shifted by one to skip the header row.
                getViewHolderClass().cast(holder)?.bind(getItem(position - 1))
            }
        }
    }

    open class SectionList<T : Section<*>> {
        private val sections = mutableListOf<T>()
        private var totalCount: Int = 0

        private class SectionPosition(val section: Section<*>, val offset: Int)

        val itemCount: Int
            get() = totalCount

        val isEmpty: Boolean
            get() = totalCount == 0

        fun addSection(section: T) {
            // Empty sections are dropped, so no header row ever appears for a section without
            // items.
            if (section.isEmpty) return
            sections.add(section)
            totalCount += section.size
        }

        fun addSections(sections: Iterable<T>) {
            for (section in sections) {
                addSection(section)
            }
        }

        /**
         * Header rows use the hash of the section title as their id. Item rows pass the in-section
         * offset, which counts the header, to Section.getItemId.
         */
        fun getItemId(pos: Int): Long =
                findSectionPosition(pos)?.let { sectionPos ->
                    when {
                        sectionPos.offset == 0 -> sectionPos.section.getTitle().hashCode().toLong()
                        else -> sectionPos.section.getItemId(sectionPos.offset)
                    }
                } ?: RecyclerView.NO_ID

        /**
         * Subtracts each section's size until the position falls inside one. For example, with
         * sizes 3 and 5, position 4 gives the second section at offset 1, its first item.
         * Positions at or past itemCount return null.
         */
        private fun findSectionPosition(i: Int): SectionPosition? {
            var pos = i
            for (section in sections) {
                if (pos < section.size) {
                    return SectionPosition(section, pos)
                }
                pos -= section.size
            }
            return null
        }

        fun getItemViewType(position: Int): Int =
                findSectionPosition(position)?.let { sectionPos ->
                    when (sectionPos.offset) {
                        0 -> VIEW_TYPE_HEADER
                        else -> sectionPos.section.getViewType()
                    }
                } ?: RecyclerView.INVALID_TYPE

        fun bindViewHolder(holder: BindableViewHolder<*>, position: Int) {
            val sectionPos = findSectionPosition(position)
            if (sectionPos != null) {
                sectionPos.section.bindViewHolder(holder, sectionPos.offset)
            }
        }

        /**
         * The first section with a matching view type builds the holder; first throws
         * NoSuchElementException if no section matches.
         */
        fun createViewHolder(viewType: Int, inflater: LayoutInflater, parent: ViewGroup): BindableViewHolder<*> =
                sections.first { it.getViewType() == viewType }.createViewHolder(inflater, parent)
    }

    class DefaultSectionList : SectionList<Section<*>>()

    private inner class StickyAdapter : RecyclerView.Adapter<BindableViewHolder<*>>() {
        /**
         * Header rows get a fresh holder inflated from list_item_header. Other types go to the
         * section list, and a missing list throws NoSuchElementException.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindableViewHolder<*> =
                LayoutInflater.from(activity).let { inflater ->
                    when (viewType) {
                        VIEW_TYPE_HEADER ->
                            HeaderViewHolder(inflater.inflate(R.layout.list_item_header, parent, false))
                        else ->
                            sectionList?.createViewHolder(viewType, inflater, parent)
                    }
                } ?: throw NoSuchElementException()

        override fun onBindViewHolder(holder: BindableViewHolder<*>, position: Int) {
            sectionList?.bindViewHolder(holder, position)
        }

        override fun getItemCount(): Int =
                sectionList?.itemCount ?: 0

        override fun getItemViewType(position: Int): Int =
                sectionList?.getItemViewType(position) ?: RecyclerView.INVALID_TYPE

        override fun getItemId(position: Int): Long =
                sectionList?.getItemId(position) ?: RecyclerView.NO_ID
    }

    private inner class HeaderViewHolder(itemView: View) : BindableViewHolder<String>(itemView) {
        private val headerText: TextView = itemView.findViewById<TextView>(R.id.list_item_header_text)

        override fun bind(obj: String) {
            headerText.text = obj
        }
    }

    abstract class BindableViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(obj: T)
    }

    companion object {
        /**
         * The row type reported for offset 0 of every section.
         */
        private const val VIEW_TYPE_HEADER = 0
    }
}
