/*
 * Shows one day's café menu as a list of titled sections under a sticky header, falling back to a
 * "no data" view when that day has nothing. onCreateView wires the views and then shows the cached
 * menu. The swipe gesture, the reload button and the refresh option all call loadMenu, which turns
 * refreshing on; onFail and onSuccess both turn it off, and onSuccess then rebuilds the list from
 * the entry for day. setRefreshing keeps the spinner, the reload button and the refresh option in
 * step. Two dialogs let the user turn menus off, which saves the choice and reloads, and show
 * credits with clickable links.
 */
package com.mitevia.cafemenu

import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mitevia.cafemenu.StickyHeaderController.BindableViewHolder
import com.mitevia.cafemenu.StickyHeaderController.Section
import java.io.IOException
import java.util.Date

class MenuFragment : Fragment() {
    private lateinit var sectionedRecyclerViewHelper: StickyHeaderController
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var lastUpdatedText: TextView
    private lateinit var reloadButton: Button
    private lateinit var dataView: View
    private lateinit var noDataView: View

    /**
     * setUserVisibleHint can run before onCreateView, so this flag keeps showCachedMenu, and
     * through it populateMenu, from touching lateinit views that are not yet assigned.
     */
    private var viewCreated = false

    /**
     * Index into MenuData for the day this page shows; it stays 0 when the fragment has no
     * arguments.
     */
    private var day: Int = 0

    companion object {
        /**
         * The day is stored in the arguments bundle under "day", the same key onCreateView reads,
         * so a recreated fragment gets it back.
         */
        fun newInstance(day: Int): MenuFragment {
            val menuFragment = MenuFragment()
            menuFragment.arguments = Bundle().apply {
                putInt("day", day)
            }

            return menuFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_menu, container, false)

        day = arguments?.getInt("day") ?: 0

        dataView = v.findViewById(R.id.menu_data)
        noDataView = v.findViewById(R.id.menu_no_data)

        val recyclerView = v.findViewById<RecyclerView>(R.id.menu_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        val headerView = v.findViewById<View>(R.id.menu_recyclerview_header)
        sectionedRecyclerViewHelper = StickyHeaderController(activity!!, recyclerView, headerView)
        sectionedRecyclerViewHelper.setHasStableIds(true)

        swipeRefreshLayout = v.findViewById(R.id.menu_swiperefreshlayout)

        swipeRefreshLayout.setOnRefreshListener { loadMenu() }
        // The pull finishes at 1.5 times the list header height
        val swipeFinish = resources.getDimensionPixelOffset(R.dimen.list_item_header_height) * 3 / 2
        // Integer math rounds down: a 49 px header gives 49 * 3 = 147, then 147 / 2 = 73 px as the
        // end offset, with the spinner starting at 0 and no scaling.
        swipeRefreshLayout.setProgressViewOffset(false, 0, swipeFinish)

        lastUpdatedText = v.findViewById(R.id.menu_footer_text)
        reloadButton = v.findViewById(R.id.reload_button)
        reloadButton.setOnClickListener { loadMenu() }

        // The flag is set only after every lateinit view is assigned, and before showCachedMenu,
        // which may fill those views.
        viewCreated = true

        showCachedMenu()

        return v
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.fragment_menu, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // This runs again after setRefreshing calls invalidateOptionsMenu, so the refresh option
        // stays disabled for as long as the spinner shows.
        menu.findItem(R.id.menu_refresh).isEnabled = !swipeRefreshLayout.isRefreshing
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_refresh -> {
                loadMenu()
                true
            }
            R.id.menu_credits -> {
                showCreditsDialog()
                true
            }
            R.id.menu_menu_menus -> {
                showMenuSelectionDialog()
                true
            }
            else -> false
        }
    }

    /**
     * A failure only stops the spinner. The list keeps its current content and the user sees no
     * message, only the debug log entry.
     */
    private fun onFail(e: IOException) {
        Log.d("MenuFragment", "onFail: ${e.localizedMessage}")
        activity?.runOnUiThread {
            setRefreshing(false)
        }
    }

    private fun onSuccess(menuData: MenuData) {
        // View changes must run on the UI thread, so both callbacks post their work there. If the
        // fragment has no activity, the result is dropped.
        activity?.runOnUiThread {
            setRefreshing(false)
            populateMenu(menuData)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (viewCreated) {
            showCachedMenu()
        }
    }

    private fun showCachedMenu() {
        val locActivity = activity ?: return
        // If no loader can be obtained, nothing is shown and the views keep their current state.
        val menuLoader = MenuLoader.getInstance(locActivity) ?: return
        Log.d("MenuFragment", "Loading cached menu on visible")
        // The cached result goes straight to onSuccess; the spinner is never turned on here, so
        // onSuccess turning it off changes nothing.
        menuLoader.getCachedMenu(::onSuccess)
    }

    private fun loadMenu() {
        Log.d("MenuFragment", "Loading menu...")
        val locActivity = activity ?: return
        val menuLoader = MenuLoader.getInstance(locActivity) ?: return
        // The spinner and the disabled controls are set before the load starts; the
        // setRefreshing(false) in either callback is what turns them back.
        setRefreshing(true)
        menuLoader.loadMenu(::onFail, ::onSuccess)
    }

    private fun setRefreshing(refreshing: Boolean) {
        swipeRefreshLayout.isRefreshing = refreshing
        reloadButton.isEnabled = !refreshing

        // Refresh the option menu: the "refresh" menu item is only enabled when not loading
        activity?.invalidateOptionsMenu()
    }

    private fun populateMenu(menuData: MenuData) {
        val sl = StickyHeaderController.DefaultSectionList()
        // Each section title maps to its items, each item name to its description. If the day has
        // no entry, sl stays empty: for example, a missing day 2 gives an empty list, so
        // noDataView is shown and dataView hidden.
        val sectionMap: Map<String, Map<String, String>>? = menuData[day]
        if (sectionMap != null) {
            sl.addSections(sectionMap.map { (sectionTitle, items) -> MenuSection(sectionTitle, items) })
        }
        sectionedRecyclerViewHelper.setSections(sl)

        val updated: Date? = context?.let { MenuSettings.getInstance(it)?.lastUpdated }
        // If no update time is recorded, the footer shows the "never" string in its place.
        val updatedText: String = updated?.toString() ?: getString(R.string.never)
        lastUpdatedText.text = getString(R.string.last_updated, updatedText)

        dataView.visibility = if (sl.isEmpty) GONE else VISIBLE
        noDataView.visibility = if (sl.isEmpty) VISIBLE else GONE
    }

    private fun showMenuSelectionDialog() {
        val locActivity = activity ?: return
        val settingsManager = MenuSettings.getInstance(locActivity)
        // Disabled menus are kept as their displayed label strings, so the checkboxes are matched
        // against this set by label text. The mutable copy lets the dialog edit freely while the
        // original is kept for comparison.
        val originalDisabledMenus = settingsManager.disabledMenus
        val disabledMenus = originalDisabledMenus.toMutableSet()

        val items = listOf(R.string.cloud_dine, R.string.taco_bell, R.string.stadium_cafe)
            .map { getString(it) }.toTypedArray()
        // A menu starts checked unless its label is in the disabled set.
        val selected: BooleanArray = items.map { !disabledMenus.contains(it) }.toBooleanArray()

        val builder = AlertDialog.Builder(locActivity).apply {
            setTitle(R.string.select_menus)
            setMultiChoiceItems(items, selected) { _, which, isChecked ->
                val item = items[which]
                if (isChecked) {
                    disabledMenus.remove(item)
                } else {
                    disabledMenus.add(item)
                }
            }
            // Settings are written and reloaded only when the set really changed. Unchecking an
            // item and then checking it again leaves the sets equal, so nothing is saved.
            setPositiveButton(R.string.save) { _, _ ->
                if (originalDisabledMenus != disabledMenus) {
                    settingsManager.disabledMenus = disabledMenus
                    loadMenu()
                }
            }
            // Cancel discards the edited copy, leaving the stored settings untouched.
            setNegativeButton(R.string.cancel) { _, _ -> }
        }
        builder.create().show()
    }

    private fun showCreditsDialog() {
        val locActivity = activity ?: return

        val message = getString(
            R.string.credits,
            getString(R.string.cloud_dine_url),
            getString(R.string.tacobell_url),
            getString(R.string.stadium_url)
        )

        val htmlMessage = SpannableString(message)
        // Linkify turns the web URLs in the message into link spans. Only these spans are
        // clickable; the rest of the text stays plain.
        Linkify.addLinks(htmlMessage, Linkify.WEB_URLS)

        val builder = AlertDialog.Builder(locActivity).apply {
            setTitle(R.string.credits_title)
            setMessage(htmlMessage)
            setPositiveButton(R.string.ok, null)
        }

        val dialog = builder.create()
        dialog.show()

        val messageView = dialog.findViewById<TextView>(android.R.id.message)
        // The message view is looked up after show(), once the dialog has built it. Without this
        // movement method the links would look like links but not respond to taps.
        messageView?.movementMethod = LinkMovementMethod.getInstance()
    }

    private class MenuItem(val item: String, val description: String)

    private class MenuItemViewHolder(itemView: View) : BindableViewHolder<MenuItem>(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.text1)
        private val descriptionView: TextView = itemView.findViewById(R.id.text2)

        override fun bind(obj: MenuItem) {
            titleView.text = obj.item
            descriptionView.text = obj.description
            // An item with an empty description shows its title alone, without a blank second
            // line.
            descriptionView.visibility = if (obj.description.isNotEmpty()) VISIBLE else GONE
        }
    }

    /**
     * Adapts one section's item-to-description map into rows. Every row in the section uses view
     * type 1 and the holder below.
     */
    private class MenuSection(private val title: String, itemMap: Map<String, String>)
        : Section<MenuItem>() {
        override fun getTitle() = title
        override fun getViewHolderClass() = MenuItemViewHolder::class.java
        override fun getViewType() = 1

        override fun getCount(): Int {
            return items.size
        }
        /**
         * getCount is a function, so reading items there is fine once construction has finished.
         */
        private val items = itemMap.map { (item, description) -> MenuItem(item, description) }

        override fun getItem(position: Int): MenuItem {
            return items[position]
        }

        // For the items, our StickyHeaderController will map their IDs to 1 as the header is
        // mapped to 0
        override fun getItemId(position: Int): Long {
            return items[position - 1].hashCode().toLong()
        }

        override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): MenuItemViewHolder {
            // The two-line layout supplies the text1 and text2 views that MenuItemViewHolder looks
            // up.
            val view = inflater.inflate(R.layout.list_item_two_line, parent, false)
            return MenuItemViewHolder(view)
        }
    }
}
