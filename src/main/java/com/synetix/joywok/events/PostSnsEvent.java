/*
 * Empty class with no fields or methods; instances carry no data.
 */
package com.synetix.joywok.events;

public class PostSnsEvent {
}
