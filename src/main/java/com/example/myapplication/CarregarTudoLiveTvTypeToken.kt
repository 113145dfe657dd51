/*
 * Carries the generic type List<LiveCategory> for Gson array deserialization.
 */
package com.example.myapplication

import com.google.gson.reflect.TypeToken

class CarregarTudoLiveTvTypeToken : TypeToken<List<LiveCategory>>()
