// Stand-in for the push services (GCM/FCM/APNs) behind Parse push: sends nothing. For each recipient
// installation it records a PushRecord {userId, installationId, data}, where data is the JSON string
// the app's CustomParseReceiver reads from the "com.parse.Data" extra. Read them with the master key.
module.exports = {
  getValidPushTypes: () => ['android', 'ios'],
  async send(body, installations) {
    const data = JSON.stringify(body.data);
    await Parse.Object.saveAll(installations.map(i => {
      const o = new Parse.Object('PushRecord', { userId: i.user && i.user.objectId, installationId: i.installationId, data });
      o.setACL(new Parse.ACL());
      return o;
    }), { useMasterKey: true });
    return installations.map(i => ({ transmitted: false, device: { deviceToken: i.deviceToken, deviceType: i.deviceType } }));
  },
};
