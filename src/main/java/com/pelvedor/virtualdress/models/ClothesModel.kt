/*
 * Describes a clothing item with text fields, a count, a price, a discount price and an isDiscount
 * flag. Numbers default to 0 and the flag defaults to false.
 */
package com.pelvedor.virtualdress.models

class ClothesModel {
    var objectId: String = ""
    var title: String = ""
    var url: String = ""
    var image: String = ""
    var description: String = ""
    var type: String = ""
    var gender: String = ""
    var count = 0
    var price = 0
    var discountPrice = 0
    var isDiscount = false
}
