/*
 * Fetches menus from three web pages, parses each into a map of weekday number (0 for Monday to 4
 * for Friday) to section title to item name to description, merges them and caches the result in
 * MenuSettings. loadMenu launches on MainScope, and loadMenus starts one IO task per source that
 * is not disabled. Each task goes through fetchAndParse with its own parser, and mergeMenus
 * combines the results. Only an IOException reaches onFail; on success the menu and update time
 * are stored before onSuccess runs.
 */
package com.mitevia.cafemenu

import android.content.Context
import android.util.Log
import com.mitevia.cafemenu.extensions.loadUrl
import com.mitevia.cafemenu.extensions.suspendString
import java.io.IOException
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import org.jsoup.Jsoup

class MenuLoader(private val context: Context) {
    private val menuPreferences: MenuSettings = MenuSettings.getInstance(context)
    private val scope = MainScope()

    /**
     * Each pair holds the string resource of a source's name, which loadMenus compares with
     * disabledMenus, and the suspend function that loads that source.
     */
    private val menuSources: List<Pair<Int, suspend () -> Map<Int, Map<String, Map<String, String>>>>> = listOf(
        R.string.cloud_dine to ::loadCloudDineMenu,
        R.string.taco_bell to ::loadTacoBellMenu,
        R.string.stadium_cafe to ::loadStadiumMenu
    )

    /**
     * Returns whatever MenuSettings last stored, synchronously and without network work.
     */
    fun getCachedMenu(onSuccess: (Map<Int, Map<String, Map<String, String>>>) -> Unit) {
        onSuccess(menuPreferences.menuData)
    }

    private fun createHttpClient(): OkHttpClient {
        // A new client and cookie store are built for every fetch, so cookies are not shared
        // between sources or between loads.
        val cookieManager = CookieManager().apply { setCookiePolicy(CookiePolicy.ACCEPT_ALL) }
        val cookieJar = JavaNetCookieJar(cookieManager)
        return OkHttpClient.Builder().cookieJar(cookieJar).build()
    }

    private suspend fun fetchAndParse(
        url: String,
        parseFunc: (String) -> Map<Int, Map<String, Map<String, String>>>
    ): Map<Int, Map<String, Map<String, String>>> = withContext(Dispatchers.IO) {
        val response = createHttpClient().loadUrl(url)
        // A response without a body yields an empty menu rather than an error.
        response.body?.suspendString()?.let(parseFunc) ?: createEmptyMenu()
    }

    private suspend fun loadCloudDineMenu(): Map<Int, Map<String, Map<String, String>>> =
        fetchAndParse(context.getString(R.string.cloud_dine_url), ::parseCloudDineHtml)

    private suspend fun loadTacoBellMenu(): Map<Int, Map<String, Map<String, String>>> =
        fetchAndParse(context.getString(R.string.tacobell_url), ::parseTacoBellHtml)

    private suspend fun loadStadiumMenu(): Map<Int, Map<String, Map<String, String>>> =
        fetchAndParse(context.getString(R.string.stadium_url), ::parseStadiumHtml)

    private suspend fun loadMenus(): Map<Int, Map<String, Map<String, String>>> {
        val disabledMenus = menuPreferences.disabledMenus

        // Enabled sources are fetched concurrently; awaitAll throws if any of them fails, so one
        // failing source fails the whole load. Results keep the order of menuSources, which
        // decides which source wins in mergeMenus.
        val menus = menuSources
            .filter { !disabledMenus.contains(context.getString(it.first)) }
            .map { scope.async(Dispatchers.IO) { it.second() } }
            .awaitAll()

        return mergeMenus(menus)
    }

    fun loadMenu(
        onFail: (IOException) -> Unit,
        onSuccess: (Map<Int, Map<String, Map<String, String>>>) -> Unit
    ) {
        Log.d("DataLoader", "Loading menu...")

        scope.launch {
            // Only IOException is caught here; other exceptions, such as from parsing, are not
            // turned into onFail.
            val mergedMenus = try {
                loadMenus()
            } catch (e: IOException) {
                // A failed fetch keeps the stored menu.
                return@launch onFail(e)
            }
            // The cache and timestamp are written only after every enabled source loaded, and
            // before onSuccess is called.
            menuPreferences.menuData = mergedMenus
            menuPreferences.lastUpdated = Date()
            onSuccess(mergedMenus)
        }
    }

    /**
     * Null input or any other day name, including weekend days, yields null, which makes the Cloud
     * Dine parser drop that day's column.
     */
    private fun parseDayNumber(day: String?): Int? = when (day?.toLowerCase(Locale.US)) {
        "monday" -> 0
        "tuesday" -> 1
        "wednesday" -> 2
        "thursday" -> 3
        "friday" -> 4
        else -> null
    }

    private fun parseCloudDineHtml(html: String): Map<Int, Map<String, Map<String, String>>> {
        val result: Map<Int, Map<String, Map<String, String>>> = Jsoup.parse(html)
            .select("div.foodMenuDayColumn") // Find each day's section
            .mapNotNull { dayElement ->

                // Parse day to normalized number
                val dayNumber = parseDayNumber(dayElement.select("h1").first()?.text()?.trim()) ?: return@mapNotNull null

                // Get sections' titles and menus
                val sectionHeaders = dayElement.select("> span.stationUL")
                // Headers and item lists are paired by position through zip, so any surplus on
                // either side is dropped.
                val menuLists      = dayElement.select("> ul")

                // Combine titles with menu content
                val menuContent = sectionHeaders.zip(menuLists)
                    .map { (stationHeader, itemList) ->
                        val sectionTitle = "Cloud Dine: ${stationHeader.text().trim()}"
                        // Mutable so that repeated item names within one section can be compared
                        // and replaced.
                        val items = mutableMapOf<String, String>()
                        itemList.select("li")
                                .forEach { li ->

                                    // Parse item details
                                    val name = li.select("div.noNutritionalLink").firstOrNull() ?: return@forEach
                                    val desc = li.select("span.menuRightDiv_li_p")
                                             .firstOrNull()?.text() ?: ""

                                    val itemText = name.text()
                                    // Items matching the pattern anywhere, such as a text
                                    // containing "350 CAL", "TBD" or "closed", are skipped
                                    // entirely.
                                    if (CLOSED_PATTERN.containsMatchIn(itemText)) return@forEach

                                    // For example, "VEGETARIAN: Pasta Bake" becomes "Pasta Bake",
                                    // and an item left empty after stripping is not stored.
                                    val title = stripNoise(itemText)

                                    // Keep the longest description of a repeated item
                                    if (title.isNotEmpty() && desc.length >= (items[title]?.length ?: 0)) {
                                        // Because the comparison is >=, a repeat with a
                                        // description of equal length replaces the earlier one; ""
                                        // followed by "with rice" keeps "with rice".
                                        items[title] = desc
                                    }
                                }
                        // If two headers have the same text, toMap keeps the later section;
                        // sections left with no items are then removed.
                        sectionTitle to items
                    }.toMap().filterValues { it.isNotEmpty() }

                dayNumber to menuContent
            }.toMap()

        return result
    }

    private fun parseTacoBellHtml(html: String): Map<Int, Map<String, Map<String, String>>> {

        // Select menu items
        val doc = Jsoup.parse(html)
        // Descriptions are empty and repeated names collapse into one key; the same single section
        // is then used for each day from 0 to 4.
        val items = doc.select("div.product-details div.product-name")
                       .map { it.text() to "" }.toMap()

        // Create menu content
        val content = mapOf("Taco Bell Specials" to items)

        // Assign to every day and return
        return (0..4).associateWith { content }
    }
    
    private fun parseStadiumHtml(html: String): Map<Int, Map<String, Map<String, String>>> {

        // Parse page and create menu
        val doc = Jsoup.parse(html)
        // Filled cell by cell, so a day only appears once some cell id maps to it.
        val menu = createEmptyMenu()

        doc.select("div.main > div.row")
           .forEach { row ->

                // Parse station name
                val stationName = row.selectFirst("span.stationname")?.text() ?: return@forEach
                val sectionTitle = "Stadium Cafe: $stationName"

                row.select("div.cell_menu_item")
                   .forEach { menuCol ->

                        // Find day number
                        val dayMatch = CELL_PATTERN.matchEntire(menuCol.id()) ?: return@forEach
                        // The whole id must match; "td-3-2" gives "2" and thus day 1, Tuesday,
                        // while the middle number is ignored.
                        val day = dayMatch.groupValues[1].toInt() - 1

                        // Parse menu items
                        val items = menuCol.select("span.weelydesc")
                                           .map { it.text() }
                                           .map { it to "" }
                                           .toMap()

                        // Add to menu
                        menu.getOrPut(day) { mutableMapOf() }[sectionTitle] = items
                   }
           }

        return menu
    }

    private fun createEmptyMenu(): MutableMap<Int, MutableMap<String, Map<String, String>>> = mutableMapOf()

    private fun mergeMenus(menus: List<Map<Int, Map<String, Map<String, String>>>>): MutableMap<Int, MutableMap<String, Map<String, String>>> {
        val mergedMenu = createEmptyMenu()
        // When two sources give the same section title for the same day, the later source in the
        // list replaces the earlier one.
        menus.forEach { menu ->
            menu.forEach { (day, sections) ->
                sections.forEach { (restaurant, items) ->
                    mergedMenu.getOrPut(day) { mutableMapOf() }[restaurant] = items
                }
            }
        }
        return mergedMenu
    }

    companion object {
        @Volatile
        private var instance: MenuLoader? = null

        /**
         * Double-checked locking creates one shared instance; the context from the first call is
         * kept for all later calls.
         */
        fun getInstance(ctx: Context): MenuLoader =
                instance
            ?: synchronized(this) {
                instance
                ?: MenuLoader(ctx).also { instance = it }
            }

        /**
         * Removes every match of each filter pattern in turn, then trims; "Soup -Gluten Free-"
         * becomes "Soup".
         */
        private fun stripNoise(item: String): String =
            FILTER_PATTERNS.fold(item) { acc, regex -> acc.replace(regex, "") }.trim()

        /**
         * Matched case-insensitively anywhere in the item text, not only at its start.
         */
        private val CLOSED_PATTERN         = Regex("\\d+\\s*CAL|TBD|Closed", RegexOption.IGNORE_CASE)
        private val GLUTEN_FREE_PATTERN    = Regex("([*\\-]+Gluten Free(.*?[*\\-]+)?)", RegexOption.IGNORE_CASE)
        private val VEGETARIAN_PATTERN     = Regex("VEGETARIAN:", RegexOption.IGNORE_CASE)
        /**
         * Removes the label together with a colon or dash, so "Fish of the day: Cod" ends up as
         * "Cod" after trimming.
         */
        private val FISH_OF_THE_DAY_PATTERN= Regex("FISH OF THE DAY *[:\\-]", RegexOption.IGNORE_CASE)
        private val FILTER_PATTERNS        = listOf(GLUTEN_FREE_PATTERN, VEGETARIAN_PATTERN, FISH_OF_THE_DAY_PATTERN)
        /**
         * Captures the trailing number of a cell id, which the Stadium Cafe parser treats as a
         * one-based day.
         */
        private val CELL_PATTERN           = Regex("td-\\d+-(\\d+)")
    }
}
