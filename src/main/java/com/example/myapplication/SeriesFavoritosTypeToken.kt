package com.example.myapplication

import com.google.gson.reflect.TypeToken

/** TypeToken Gson para favoritos de séries. */
class SeriesFavoritosTypeToken : TypeToken<List<SeriesItem>>()
