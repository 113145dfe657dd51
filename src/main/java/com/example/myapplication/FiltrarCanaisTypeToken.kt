/*
 * Gson type token that captures the generic element type List<LiveStream>.
 */
package com.example.myapplication

import com.google.gson.reflect.TypeToken

private class FiltrarCanaisTypeToken : TypeToken<List<LiveStream>>()
