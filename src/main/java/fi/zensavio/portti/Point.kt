package fi.zensavio.portti

/** One access point, a door or a gate, as the service lists it. */
data class Point(
    val id: String,
    val name: String,
    val kind: String,
    val canOpen: Boolean,
    val state: String,
    val status: String,
)
