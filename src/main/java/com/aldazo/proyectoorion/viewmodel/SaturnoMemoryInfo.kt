package com.aldazo.proyectoorion.viewmodel

// Data class para información de la memoria de Saturno (UI)
data class SaturnoMemoryInfo(
    val version: Int,
    val instancia: Int,
    val nombre: String,
    val linaje: Int,
    val preguntas: Int,
    val reflexiones: Int,
    val pensamientos: Int
)
