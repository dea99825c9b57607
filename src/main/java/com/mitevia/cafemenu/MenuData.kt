package com.mitevia.cafemenu

/** A menu: day (0 = Monday to 4 = Friday) to section title to item name to its description. */
typealias MenuData = Map<Int, Map<String, Map<String, String>>>
