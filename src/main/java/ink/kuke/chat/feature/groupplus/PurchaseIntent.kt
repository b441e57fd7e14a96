package ink.kuke.chat.feature.groupplus

/** 购买意图：档位与周期。 */
data class PurchaseIntent(val tier: String, val period: String)
