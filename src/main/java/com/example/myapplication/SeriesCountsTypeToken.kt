package com.example.myapplication

import com.google.gson.reflect.TypeToken

/** TypeToken Gson para a lista de séries usada na contagem por categoria. */
class SeriesCountsTypeToken : TypeToken<List<SeriesItem>>()
