package com.example.myapplication

internal suspend fun EagleTvActivity.sincronizarContadoresTodasCategorias() {
        // Sincronizar contagens e estados visuais no Adaptador lateral conforme a aba ativa
        if (activeSection == EagleTvActivity.WorkspaceSection.MOVIES) {
            // Only runs while the movies section is active. In other sections this call changes
            // nothing at all.
            movieGroupAdapter?.notifyDataSetChanged()
            
            // Se a categoria "TODOS OS FILMES" está selecionada mas vazia,
            // preenche-a com a cache e atualiza a grelha principal.
            if (currentVodCategoryId == "ALL_MOVIES" && currentVodCategoryMovies.isEmpty()) {
                currentVodCategoryMovies = allMoviesCache
                atualizarGrelhaFilmes()
            }
        }
    }
