package com.example.myapplication

import com.google.gson.reflect.TypeToken

/**
 * Used by SelecionarFilmesCallback to parse one category's movie list.
 */
class SelecionarFilmesTypeToken : TypeToken<List<VodStream>>()
