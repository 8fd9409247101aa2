/*
 * Strategy for scoring an input template against a reference template, with a threshold for
 * rejecting results.
 */
package com.torrolio.core.gesture;

abstract class TemplateMatcher {

    abstract float score(Template t1, Template t2);

    abstract float getRejectThreshold();

}
