// Stand-in for Facebook's check of a sign-in token (Graph API), which can't be reached: authData that
// carries an id and an access_token, as ParseFacebookUtils sends it, is accepted.
module.exports = {
  validateAppId: () => Promise.resolve(),
  validateAuthData: authData => authData && authData.id && authData.access_token ? Promise.resolve()
    : Promise.reject(new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.')),
};
