package com.taltenor.poslovi.domain;

/**
 * An advice article; the app reads none of its fields yet.
 */
public class Advice {
}
