package com.melvevex.ui;

/**
 * Event telling listeners that data was updated.
 */
public class UpdateEvent {
}
