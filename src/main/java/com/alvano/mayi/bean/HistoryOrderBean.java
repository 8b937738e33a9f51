package com.alvano.mayi.bean;

/**
 * A finished or cancelled order in the history list: the fields of an order row.
 */
public class HistoryOrderBean extends OrderBean {
}
