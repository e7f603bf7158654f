/*
 * Holds an object id, a component name and an image string, all empty by default.
 */
package com.pelvedor.virtualdress.models

class AppImageModel {
    var objectId: String = ""
    var componentName: String = ""
    var image: String = ""
}
