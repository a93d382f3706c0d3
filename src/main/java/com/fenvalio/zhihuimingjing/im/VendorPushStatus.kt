/*
 * Groups a possibly null vendor with supported and initialized flags and a reason text.
 */
package com.fenvalio.zhihuimingjing.im

data class VendorPushStatus(
    val vendor: String?,
    val supported: Boolean,
    val initialized: Boolean,
    val reason: String,
)
