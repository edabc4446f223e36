// Functions the platform's pages call: /index.jcp keeps the portal it was asked for with set_cookie.
function set_cookie(name, value) {
  document.cookie = name + '=' + encodeURIComponent(value) + '; path=/';
}
