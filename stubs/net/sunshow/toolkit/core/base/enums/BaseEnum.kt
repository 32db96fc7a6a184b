// Stand-in for the toolkit's BaseEnum, which no registry serves: an enum with an Int value.
package net.sunshow.toolkit.core.base.enums

interface BaseEnum {
    val value: Int
}
