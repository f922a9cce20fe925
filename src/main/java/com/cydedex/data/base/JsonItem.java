package com.cydedex.data.base;

/**
 * A reply item whose fields nobody reads: the callers only look at the result code.
 */
public class JsonItem extends JsonBean {
    private static final long serialVersionUID = 1L;
}
