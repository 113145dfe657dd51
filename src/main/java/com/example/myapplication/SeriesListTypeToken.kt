/*
 * Gson type token that captures the generic element type List<SeriesItem>.
 */
package com.example.myapplication

import com.google.gson.reflect.TypeToken

private class SeriesListTypeToken : TypeToken<List<SeriesItem>>()
