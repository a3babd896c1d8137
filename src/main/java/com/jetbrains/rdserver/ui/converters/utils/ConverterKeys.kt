package com.jetbrains.rdserver.ui.converters.utils

/** Texts that start with this are HTML and passed on as they are: an '&' in them is no mnemonic. */
const val SKIP_MNEMONIC_PREFIX = "<html>"

/** The root-pane client property that marks a window as modal-like (a popup holding the input); its value is the popup. */
const val MODAL_LIKE_WINDOW_KEY = "BackendPopup.modalLikeWindow"
