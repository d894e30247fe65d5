package g4;

import android.accounts.Account;
import android.content.Context;

import java.util.Collection;

/**
 * Stand-in for the Google API client's GoogleAccountCredential (the Drive client can't be had
 * here): d(context, scopes) stands for usingOAuth2, c(account) for setSelectedAccount. Plain values.
 */
public class a_2 {
    private Account account;

    public static a_2 d(Context context, Collection<String> scopes) { return new a_2(); }

    public void c(Account account) { this.account = account; }
}
