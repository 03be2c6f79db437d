package com.calvelio.osa.example.library;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

/**
 * library.Genre; the constants' order gives their values 0, 1, 2.
 */
@MappedNamespace(name = "library")
public enum Genre {
	Novel, Poetry, Science
}
