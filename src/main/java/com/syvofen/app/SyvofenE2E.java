/*
 * Keeps one P-256 device key pair per keyId in private SharedPreferences, encrypted under an
 * AES-256-GCM key held in the Android Keystore, and uses it to seal and open chat messages. seal
 * encrypts the text once with a random content key, then wraps that key for each listed device and
 * for the sender through ECDH, HKDF-SHA256 and AES-GCM; open reverses this for the local device.
 * save must have stored a key before load, seal, open or storedId yield anything; while no
 * readable key exists they return null or "". label turns an opened message into notification
 * text.
 */
package com.syvofen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syvofen End-to-End enkripcija: P-256 ECDH + HKDF-SHA256 + AES-GCM.
 * <pre>
 *   kljuc uredaja : P-256 par; spremljen AES-GCM sifriran kljucem iz Android Keystorea
 *   message-key   : nasumicnih 32B (K), AES-GCM(K, iv, {"t": tekst}) → ct
 *   wrap          : za svakog sudionika, uklj. posiljatelja:
 *                   shared = ECDH(d_moj, P_sudionika) → HKDF-SHA256(salt=iv,
 *                   info="syvofen-e2e-v1|idA|idB") → KEK, wk = nonce || AES-GCM(KEK, K)
 *   otvaranje     : shared = ECDH(d_moj, P_posiljatelja) → KEK → K → ct → JSON
 * </pre>
 */
final class SyvofenE2E {
    private static final String PREFS = "syvofen_e2e";
    private static final String KS_ALIAS = "syvofen_e2e_store";
    /**
     * One SecureRandom shared by all calls, for content keys, message IVs and wrap nonces.
     */
    private static final SecureRandom RND = new SecureRandom();

    private SyvofenE2E() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // AES-GCM kljuc u Android Keystoreu — privatni kljuc E2E para se ne sprema u cisto
    private static SecretKey storeKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Reuses the existing Keystore entry when it is a secret key; an entry of any other type
        // under the alias is deleted and replaced. Blobs saved under an earlier key cannot be
        // decrypted by a newly generated one, so load returns null for them.
        if (ks.containsAlias(KS_ALIAS)) {
            KeyStore.Entry e = ks.getEntry(KS_ALIAS, null);
            if (e instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) e).getSecretKey();
            ks.deleteEntry(KS_ALIAS); // krivi tip unosa
        }
        // Generates a 256-bit AES key limited to GCM with no padding, for encryption and
        // decryption only.
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(KS_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return kg.generateKey();
    }

    // save: j = {"d":privB64url,"x":pubxB64url,"y":pubyB64url}; d, x, y moraju biti tocno 32B.
    // Sprema {id, d, x, y} sifrirano pod "k_" + keyId kao "iv.ct".
    static synchronized void save(Context ctx, String keyId, String devId, JSONObject j) throws Exception {
        // A null or empty keyId or devId, a null object, or a d, x or y that does not decode to
        // exactly 32 bytes raises bad_key before anything is written; a missing field throws from
        // getString.
        if (keyId == null || keyId.isEmpty() || devId == null || devId.isEmpty() || j == null) throw new IllegalArgumentException("bad_key");
        String d = j.getString("d"), x = j.getString("x"), y = j.getString("y");
        if (b64u(d).length != 32 || b64u(x).length != 32 || b64u(y).length != 32) throw new IllegalArgumentException("bad_key");
        JSONObject s = new JSONObject().put("id", devId).put("d", d).put("x", x).put("y", y);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the Keystore picks one; it is read back with getIV and stored in
        // front of the ciphertext, because load needs it to decrypt.
        c.init(Cipher.ENCRYPT_MODE, storeKey());
        byte[] ct = c.doFinal(s.toString().getBytes(StandardCharsets.UTF_8));
        // The stored value is base64(iv) + "." + base64(ciphertext with tag). apply writes
        // asynchronously and overwrites any earlier key for the same keyId.
        prefs(ctx).edit().putString("k_" + keyId, b64(c.getIV()) + "." + b64(ct)).apply();
    }

    // id spremljenog uredaja ili "" ako kljuca nema
    static String storedId(Context ctx, String keyId) {
        // Decrypts the whole entry just to read its device id, so it returns "" both when no key
        // is saved and when the entry cannot be decrypted.
        Dev d = load(ctx, keyId);
        return d == null ? "" : d.id;
    }

    /**
     * Removes every saved key for all keyIds; the Keystore wrapping key itself is kept.
     */
    static synchronized void clear(Context ctx) { prefs(ctx).edit().clear().apply(); }

    static synchronized void clear(Context ctx, String keyId) {
        // A null or empty keyId is ignored instead of clearing anything.
        if (keyId != null && !keyId.isEmpty()) prefs(ctx).edit().remove("k_" + keyId).apply();
    }

    // vraca {id, priv, pub(b64, 65B nekomprimiran)} ili null ako kljuca nema ili se ne da desifrirati
    static synchronized Dev load(Context ctx, String keyId) {
        if (keyId == null || keyId.isEmpty()) return null;
        String blob = prefs(ctx).getString("k_" + keyId, "");
        int dot = blob.indexOf('.');
        // dot < 1 rejects both a missing entry (the empty default gives -1) and a value with
        // nothing before the separator.
        if (dot < 1) return null;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // Uses a 128-bit tag; GCM decryption throws on any change to the IV or ciphertext, and
            // the catch turns that into null.
            c.init(Cipher.DECRYPT_MODE, storeKey(), new GCMParameterSpec(128, unb64(blob.substring(0, dot))));
            JSONObject j = new JSONObject(new String(c.doFinal(unb64(blob.substring(dot + 1))), StandardCharsets.UTF_8));
            KeyFactory kf = KeyFactory.getInstance("EC");
            // d is read as an unsigned big-endian integer (signum 1), so a leading byte of 0x80 or
            // higher does not make it negative.
            PrivateKey priv = kf.generatePrivate(new ECPrivateKeySpec(new BigInteger(1, b64u(j.getString("d"))), p256()));
            byte[] raw = new byte[65]; raw[0] = 4; // nekomprimirani javni kljuc: 0x04 || x || y
            // x fills bytes 1 to 32 and y bytes 33 to 64, which save guaranteed are 32 bytes each.
            // The point is re-encoded in standard base64, not the URL-safe form used in storage.
            System.arraycopy(b64u(j.getString("x")), 0, raw, 1, 32);
            System.arraycopy(b64u(j.getString("y")), 0, raw, 33, 32);
            return new Dev(j.getString("id"), priv, b64(raw));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gets the secp256r1 domain parameters by generating one throwaway key pair and caching its
     * params in P256; synchronized so that concurrent first calls do not race.
     */
    private static synchronized ECParameterSpec p256() throws Exception {
        if (P256 == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            P256 = ((ECPublicKey) g.generateKeyPair().getPublic()).getParams();
        }
        return P256;
    }
    private static ECParameterSpec P256;

    // base64 nekomprimirani javni kljuc (65B, 0x04 || x || y) → PublicKey
    private static PublicKey pubKey(String b64pub) throws Exception {
        byte[] r = unb64(b64pub);
        // Only the 65-byte uncompressed form with prefix 4 is accepted; compressed keys or bare
        // 64-byte keys throw bad_pub.
        if (r.length != 65 || r[0] != 4) throw new IllegalArgumentException("bad_pub");
        ECPoint pt = new ECPoint(new BigInteger(1, Arrays.copyOfRange(r, 1, 33)), new BigInteger(1, Arrays.copyOfRange(r, 33, 65)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(pt, p256()));
    }

    private static byte[] ecdh(PrivateKey priv, String pubB64) throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(priv);
        ka.doPhase(pubKey(pubB64), true);
        // The raw agreement output is never used as a key directly; callers pass it through hkdf.
        return ka.generateSecret();
    }

    // HKDF-SHA256 (extract + jedan expand blok, 32B)
    static byte[] hkdf(byte[] ikm, byte[] salt, String info) throws Exception {
        // Extract step computes PRK = HMAC(salt, ikm). The expand step computes only T(1) =
        // HMAC(PRK, info || 0x01), which is exactly 32 bytes for SHA-256, so copyOf keeps the
        // whole block and longer outputs are not produced.
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(new SecretKeySpec(salt.length == 0 ? new byte[32] : salt, "HmacSHA256"));
        byte[] prk = m.doFinal(ikm);
        m.init(new SecretKeySpec(prk, "HmacSHA256"));
        m.update(info.getBytes(StandardCharsets.UTF_8));
        m.update((byte) 1);
        return Arrays.copyOf(m.doFinal(), 32);
    }

    private static byte[] gcm(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // Shared AES-GCM helper with a 128-bit tag; in decrypt mode it throws when the tag does
        // not verify.
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return c.doFinal(data);
    }

    /**
     * Argument order matters: the first id is the sender and the second the recipient. wrapFor
     * passes (own id, recipient) and open passes (sender, own id), so both sides derive the same
     * KEK.
     */
    private static String info(String idA, String idB) { return "syvofen-e2e-v1|" + idA + "|" + idB; }

    /** Otvara poruku iz seal(); vraca desifrirani JSON ili null ako poruka nije za ovaj uredaj ili je neispravna. */
    static JSONObject open(Context ctx, String keyId, String body) {
        try {
            Dev dev = load(ctx, keyId);
            if (dev == null || body == null || body.isEmpty()) return null;
            JSONObject msg = new JSONObject(body);
            JSONObject keys = msg.optJSONObject("keys");
            // Only the entry under this device's own id is tried; a message without one returns
            // null.
            String wrap = keys == null ? null : keys.optString(dev.id, null);
            if (wrap == null || wrap.isEmpty()) return null;
            String[] parts = wrap.split("\\|"); // [0]=omotani kljuc, [1]=senderId, [2]=senderPub (opcionalno)
            // Sender id and public key come from the wrap entry when it has them, else from the
            // message-level sd and spk. wrapFor's output is plain base64 with no '|', so messages
            // from seal always use sd and spk.
            String senderId = parts.length > 1 && !parts[1].isEmpty() ? parts[1] : msg.getString("sd");
            String senderPub = parts.length > 2 && !parts[2].isEmpty() ? parts[2] : msg.getString("spk");
            byte[] iv = unb64(msg.getString("iv"));
            byte[] shared = ecdh(dev.priv, senderPub);
            // The message IV doubles as the HKDF salt, as in wrapFor, so each message gets a
            // distinct KEK for every sender and recipient pair.
            byte[] kek = hkdf(shared, iv, info(senderId, dev.id));
            byte[] wb = unb64(parts[0]);
            // 28 bytes is the minimum for a 12-byte nonce plus a 16-byte tag; wraps from seal are
            // 60 bytes (12 + 32-byte key + 16).
            if (wb.length < 28) return null;
            byte[] cek = gcm(Cipher.DECRYPT_MODE, kek, Arrays.copyOfRange(wb, 0, 12), Arrays.copyOfRange(wb, 12, wb.length));
            // Any failure, such as a wrong key, tampered data or malformed JSON, lands in the
            // catch and yields null.
            byte[] plain = gcm(Cipher.DECRYPT_MODE, cek, iv, unb64(msg.getString("ct")));
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Tekst za notifikaciju iz desifrirane poruke; naslov ako nema upotrebljivog sadrzaja. */
    static String label(JSONObject msg, String kind, String title) {
        // A null message falls back to the title.
        if (msg == null) return title;
        if (kind == null) kind = "text";
        // "ov" objekt: anketa / lokacija / kontakt
        JSONObject ov = msg.optJSONObject("ov");
        // When ov exists it alone decides the label: the first non-empty of poll question,
        // location name, then contact name with " · phone" appended when a phone is set. If none
        // is usable, the title is returned and t is not read.
        if (ov != null) {
            JSONObject poll = ov.optJSONObject("poll"), loc = ov.optJSONObject("loc"), contact = ov.optJSONObject("contact");
            if (poll != null && !poll.optString("q").isEmpty()) return cut("📊 " + poll.optString("q"));
            if (loc != null && !loc.optString("name").isEmpty()) return cut("📍 " + loc.optString("name"));
            if (contact != null && !contact.optString("name").isEmpty()) return cut("👤 " + contact.optString("name") + (contact.optString("phone").isEmpty() ? "" : " · " + contact.optString("phone")));
            return title;
        }
        String text = msg.optString("t", "").trim();
        if (text.isEmpty()) return title;
        // kind picks the form: audio always yields the title, image and video get an emoji prefix,
        // and every other kind, including null mapped to text, shows the bare text.
        switch (kind) {
            case "audio": return title;
            case "image": return cut("📷 " + text);
            case "video": return cut("🎥 " + text);
            default: return cut(text);
        }
    }

    private static String cut(String s) {
        // Truncates to 300 UTF-16 chars; for example, a 450-char text keeps its first 300.
        return s.length() > 300 ? s.substring(0, 300) : s;
    }

    // Tekst se sifrira nasumicnim kljucem, koji se omata za svaki uredaj sudionika i za posiljatelja.
    static JSONObject seal(Context ctx, String keyId, JSONObject users, String text) throws Exception {
        // Returns null when no key is saved for keyId.
        Dev dev = load(ctx, keyId);
        if (dev == null) return null;
        // A fresh 32-byte content key and 12-byte IV per message; the IV both encrypts the content
        // and salts every wrap.
        byte[] cek = rnd(32), iv = rnd(12);
        JSONObject plain = new JSONObject().put("t", text);
        byte[] ct = gcm(Cipher.ENCRYPT_MODE, cek, iv, plain.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject keys = new JSONObject();
        // Each value in users is read as an array of {id, pub} device objects; non-array values
        // and devices lacking an id or pub are skipped.
        Iterator<String> it = users.keys();
        while (it.hasNext()) {
            JSONArray devices = users.optJSONArray(it.next());
            if (devices == null) continue;
            for (int i = 0; i < devices.length(); i++) {
                JSONObject m = devices.optJSONObject(i);
                // The first occurrence of a device id wins, so a device listed under two users is
                // wrapped only once.
                if (m == null || m.optString("id").isEmpty() || m.optString("pub").isEmpty() || keys.has(m.optString("id"))) continue;
                // A device whose wrap throws, for example because of a malformed pub, is left out
                // instead of failing the whole message.
                try { keys.put(m.getString("id"), wrapFor(dev, m.getString("id"), m.getString("pub"), cek, iv)); } catch (Exception ignored) {}
            }
        }
        // The sender's own device is always wrapped, so the sender can reopen its own messages
        // even when it is not listed in users.
        if (!keys.has(dev.id)) keys.put(dev.id, wrapFor(dev, dev.id, dev.pub, cek, iv));
        // sd and spk are the values open falls back to for the sender id and public key.
        return new JSONObject().put("v", 1).put("sd", dev.id).put("spk", dev.pub)
                .put("iv", b64(iv)).put("ct", b64(ct)).put("keys", keys);
    }

    private static String wrapFor(Dev dev, String recvId, String recvPub, byte[] cek, byte[] iv) throws Exception {
        // Each wrap gets a new random 12-byte nonce stored in front of the ciphertext; for the
        // 32-byte content key the output is 12 + 32 + 16 = 60 bytes, which open splits back apart.
        byte[] shared = ecdh(dev.priv, recvPub);
        byte[] kek = hkdf(shared, iv, info(dev.id, recvId));
        byte[] wiv = rnd(12);
        byte[] enc = gcm(Cipher.ENCRYPT_MODE, kek, wiv, cek);
        byte[] out = new byte[12 + enc.length];
        System.arraycopy(wiv, 0, out, 0, 12);
        System.arraycopy(enc, 0, out, 12, enc.length);
        return b64(out);
    }

    private static byte[] rnd(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return b; }
    static String b64(byte[] b) { return Base64.encodeToString(b, Base64.NO_WRAP); }
    static byte[] unb64(String s) { return Base64.decode(s, Base64.NO_WRAP); }
    /**
     * URL-safe, unpadded base64 is used only for d, x and y in the saved key JSON; b64 and unb64
     * use the standard alphabet for IVs, ciphertexts and public keys.
     */
    static byte[] b64u(String s) { return Base64.decode(s, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE); }

    /**
     * A decrypted device key: its id, its private key, and its public key as standard base64 of
     * the 65-byte uncompressed point.
     */
    static final class Dev {
        final String id; final PrivateKey priv; final String pub;
        Dev(String id, PrivateKey priv, String pub) { this.id = id; this.priv = priv; this.pub = pub; }
    }
}
