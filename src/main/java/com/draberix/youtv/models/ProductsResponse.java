/*
 * Wraps a list of products and returns that same list.
 */
package com.draberix.youtv.models;

import java.util.ArrayList;

public class ProductsResponse
{
    private ArrayList<Product> products;

    public ArrayList<Product> getProducts()
    {
        return products;
    }
}
