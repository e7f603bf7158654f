/*
 * Describes a store with an id, a title, an image, a description and an active flag, which is
 * false by default.
 */
package com.pelvedor.virtualdress.models

class StoreModel {
    var objectId = ""
    var title = ""
    var image = ""
    var description = ""
    var isActive = false

    constructor()

    /**
     * The id parameter is stored in objectId.
     */
    constructor(id: String, title: String, image: String, description: String, isActive: Boolean) {
        objectId = id
        this.title = title
        this.image = image
        this.description = description
        this.isActive = isActive
    }
}
