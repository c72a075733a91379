/*
 * Test entity with two @Encrypted String columns and one plain column, so the tests can check that
 * only the marked columns are stored encrypted.
 */
package com.welrevik.cipherdb.hibernate;

import com.welrevik.ciphercore.crypto.Encrypted;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Customer {
    @Id
    @GeneratedValue
    Long id;
    @Encrypted
    String name;
    @Encrypted
    String email;
    String city;

    Customer() {
    }

    Customer(String name, String email, String city) {
        this.name = name;
        this.email = email;
        this.city = city;
    }
}
