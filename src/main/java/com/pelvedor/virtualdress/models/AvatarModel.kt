/*
 * Holds an object id, a title and an image string, each empty by default.
 */
package com.pelvedor.virtualdress.models

class AvatarModel {
    var objectId: String = ""
    var title: String = ""
    var image: String = ""
}
