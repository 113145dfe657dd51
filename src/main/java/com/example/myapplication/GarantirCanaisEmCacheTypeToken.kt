/*
 * Carries the generic type List<LiveStream> for Gson to deserialize channel arrays.
 */
package com.example.myapplication

import com.google.gson.reflect.TypeToken

class GarantirCanaisEmCacheTypeToken : TypeToken<List<LiveStream>>()
