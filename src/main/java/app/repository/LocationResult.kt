package app.repository

import rentabex.verify.sdk.model.MetaDataModel

/**
 * Where the user is, and who builds the verification once the metadata is ready.
 */
class LocationResult(val latitude: Double, val longitude: Double, val handler: (MetaDataModel) -> Unit)
