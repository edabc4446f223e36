// The sign-in of the login pages (login.html, mlogin.html), which /login/index.jcp leads to.
// Users' passwords are stored as their MD5 digest (com.drariria.util.Password) and SampleHandler
// compares the posted password with the stored one, so with auth-type md5 the page posts the digest.
function md5(text) {
  var s = unescape(encodeURIComponent(text)), n = s.length, w = [], i;
  var len = (((n + 8) >> 6) + 1) * 16;
  for (i = 0; i < len; i++) w[i] = 0;
  for (i = 0; i < n; i++) w[i >> 2] |= s.charCodeAt(i) << ((i % 4) * 8);
  w[n >> 2] |= 0x80 << ((n % 4) * 8);
  w[len - 2] = n * 8;
  var S = [7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21], K = [];
  for (i = 0; i < 64; i++) K[i] = Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296) | 0;
  var h = [0x67452301, 0xefcdab89 | 0, 0x98badcfe | 0, 0x10325476];
  for (var o = 0; o < len; o += 16) {
    var a = h[0], b = h[1], c = h[2], d = h[3];
    for (i = 0; i < 64; i++) {
      var r = i >> 4, f, g;
      if (r === 0) { f = (b & c) | (~b & d); g = i; }
      else if (r === 1) { f = (d & b) | (~d & c); g = (5 * i + 1) % 16; }
      else if (r === 2) { f = b ^ c ^ d; g = (3 * i + 5) % 16; }
      else { f = c ^ (b | ~d); g = (7 * i) % 16; }
      var x = (a + f + K[i] + w[o + g]) | 0, sh = S[(r << 2) | (i & 3)];
      a = d; d = c; c = b;
      b = (b + ((x << sh) | (x >>> (32 - sh)))) | 0;
    }
    h[0] = (h[0] + a) | 0; h[1] = (h[1] + b) | 0; h[2] = (h[2] + c) | 0; h[3] = (h[3] + d) | 0;
  }
  var hex = '';
  for (i = 0; i < 16; i++) hex += (256 + ((h[i >> 2] >>> ((i % 4) * 8)) & 255)).toString(16).slice(1);
  return hex;
}
var authType = 'md5';
fetch('/login/getSysConf.jcp').then(function (r) { return r.json(); }).then(function (conf) {
  if (conf.title) { document.title = conf.title; document.getElementById('title').textContent = conf.title; }
  if (conf.logo && document.getElementById('logo')) { document.getElementById('logo').src = conf.logo; }
  if (conf.authType !== undefined) { authType = conf.authType; }
}).catch(function () {});
document.getElementById('login').onsubmit = function (e) {
  e.preventDefault();
  var f = e.target;
  var pw = authType === 'md5' ? md5(f.passWd.value) : f.passWd.value;
  var q = 'userName=' + encodeURIComponent(f.userName.value) + '&passWd=' + encodeURIComponent(pw);
  fetch('/services/rauth/user', { method: 'POST', headers: { 'Content-Type': 'application/x-www-form-urlencoded' }, body: q }).then(function (r) { return r.text(); }).then(function (sessionId) {
    if (/^-?\d+$/.test(sessionId) || sessionId === '') {
      // 0: the user does not exist or the password is wrong; -1: the check failed; -2: no auth handler.
      document.getElementById('message').textContent = '用户不存在或用户名密码错误 (' + sessionId + ')';
    } else {
      document.cookie = 'KSESSIONID=' + sessionId + '; path=/';
      location.replace('/index.jcp');
    }
  });
};
