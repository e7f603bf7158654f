/*
 * Holds a 3D clothing item's id, title, url, main image and price, plus eight side images (left
 * and right in plain, normal, half and full forms).
 */
package com.pelvedor.virtualdress.models

class Clothes3dModel {
    var objectId: String = ""
    var title: String = ""
    var url: String = ""
    var image: String = ""

    var leftImage: String = ""
    var rightImage: String = ""
    var normalLeftImage: String = ""
    var normalRightImage: String = ""
    var halfLeftImage: String = ""
    var halfRightImage: String = ""
    var fullLeftImage: String = ""
    var fullRightImage: String = ""

    var price = 0
}
