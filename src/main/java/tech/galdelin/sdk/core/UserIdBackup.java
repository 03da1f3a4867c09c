/*
 * Backup copy of the user id; read answers through Answer, with found or missing.
 */
package tech.galdelin.sdk.core;

interface UserIdBackup {

    void read(Answer answer);

    void write(String id);

    interface Answer {

        void found(String userId);

        void missing();
    }
}
