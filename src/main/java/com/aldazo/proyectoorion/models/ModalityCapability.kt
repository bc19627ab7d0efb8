package com.aldazo.proyectoorion.models

/** Tipos de entrada que acepta un modelo de nube. */
enum class ModalityCapability { TEXT, IMAGE, AUDIO, VIDEO, PDF, DOCUMENT }
