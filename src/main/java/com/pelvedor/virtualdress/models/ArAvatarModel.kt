/*
 * Holds an object id and an image string, both empty by default.
 */
package com.pelvedor.virtualdress.models

class ArAvatarModel {
    var objectId: String = ""
    var image: String = ""
}
