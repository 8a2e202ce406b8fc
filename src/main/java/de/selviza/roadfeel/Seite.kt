package de.selviza.roadfeel

/** Navigations-Ziel der App. */
internal enum class Seite { START, EINSTELLUNGEN, ASSISTENT }
